// Other name of the engine's navigation graph.
package l6

typealias SpineModel = navigation.NavGraph
