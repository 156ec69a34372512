package command

typealias WaitCommand = app.state.WaitAction
