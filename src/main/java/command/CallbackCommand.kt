/*
 * A queue step that hands itself to a callback on start and finishes at once, so it never gets an
 * update tick.
 */
package command

import app.state.ScriptCommand

/** Runs [callback] when its turn comes in the queue, then ends. */
class CallbackCommand(private val callback: (ScriptCommand) -> Unit) : ScriptCommand() {
    override val type: String
        get() = "callback"

    override fun start() {
        callback(this)
        finish()
    }
}
