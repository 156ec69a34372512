package app.state

typealias AnimatedCommand = AnimationCommand
