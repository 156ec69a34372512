package app.behavior.scene

typealias HumanActor = walk.WalkActor
