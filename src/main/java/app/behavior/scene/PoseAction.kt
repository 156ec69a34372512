package app.behavior.scene

typealias PoseAction = village.animal.script.PoseCommand
