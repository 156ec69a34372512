/*
 * Alias: MoveCommand is SpawnAction, the walk to a node or point.
 */
package app.state

typealias MoveCommand = SpawnAction
