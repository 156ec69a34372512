package app.state

typealias CompleteState = FinishState
