package app.state

typealias Sequence = AnimationCommand
