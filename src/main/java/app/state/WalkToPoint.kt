package app.state

typealias WalkToPoint = SpawnAction
