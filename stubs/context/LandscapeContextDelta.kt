// Other name of the engine's landscape context change.
package context

typealias LandscapeContextDelta = yo.lib.mp.gl.landscape.context.LandscapeContextDelta
