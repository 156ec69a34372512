package app.state

typealias Wait = WaitAction
