package app.state

import geom.Point

/** Walk to a node, under the name the behaviours use (a class, so Java can construct it). */
class MoveState(nodeId: Int, offset: Point) : SpawnAction(nodeId, offset)
