package app.state

typealias ScriptRunCommand = command.ScriptCommandWrapper
