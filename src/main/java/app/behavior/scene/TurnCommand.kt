package app.behavior.scene

typealias TurnCommand = app.state.TurnCommand
