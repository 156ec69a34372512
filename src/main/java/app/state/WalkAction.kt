package app.state

typealias WalkAction = SetAnimation
