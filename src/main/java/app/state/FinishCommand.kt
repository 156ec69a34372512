package app.state

typealias FinishCommand = FinishState
