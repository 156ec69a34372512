package village.animal.script

typealias SetDirection = app.state.TurnCommand
