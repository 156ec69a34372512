// Stand-in for the engine context a script runs in: its engine and the engine's thread validator.
package rs.lib.mp.gl.actor

import rs.core.thread.Threads

object ScriptContext {
    fun getEngine(): ScriptEngine = ScriptEngine
}

object ScriptEngine {
    fun getValidator(): ThreadValidator = ThreadValidator
}

/** Checks that a call comes from the engine's main loop thread. */
object ThreadValidator {
    fun check() = Threads.main.checkThread()
}
