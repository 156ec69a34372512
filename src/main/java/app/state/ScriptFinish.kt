package app.state

typealias ScriptFinish = FinishState
