package app.state

/** A sub-script run as one command (CatPlayGrandmaScript queues it as `CommandQueue(x)`). */
typealias CommandQueue = command.ScriptCommandWrapper
