// Other name of the engine's navigation graph.
package graph

typealias SpotGraph = navigation.NavGraph
