/*
 * SpawnAction with the same constructors passed straight through. The three aliases name one enum,
 * so MoveAction.Mode.MOVE is SpawnAction.Mode.MOVE. The (node, offset) forms select MOVE_OFFSET.
 */
package app.state

import geom.Point

/** SpawnAction under the name the grandpa scenes use, with their spellings of the mode enum. */
class MoveAction : SpawnAction {
    typealias Mode = SpawnAction.Mode
    typealias Type = SpawnAction.Mode
    typealias MoveType = SpawnAction.Mode

    constructor(node: Int) : super(node)
    constructor(node: Int, mode: SpawnAction.Mode) : super(node, mode)
    constructor(node: Int, offset: Point) : super(node, offset)
    constructor(node: Int, offset: Point, fromOffscreen: Boolean) : super(node, offset, fromOffscreen)
    constructor(target: Point) : super(target)
}
