package app.state

typealias AnimationAction = AnimationCommand
