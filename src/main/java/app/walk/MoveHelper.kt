package app.walk

typealias MoveHelper = SceneWalk
