package village.animal.script

object PoseScript {
    typealias Turn = app.state.TurnCommand
}
