// Other name of the engine's debug trail.
package rs.lib.mp.pixi

typealias TraceLayer = TraceGraphics
