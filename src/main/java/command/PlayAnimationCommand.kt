package command

typealias PlayAnimationCommand = app.state.AnimationCommand
