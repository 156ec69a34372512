// Other name of the engine's navigation graph.
package grid

typealias TileGrid = navigation.NavGraph
