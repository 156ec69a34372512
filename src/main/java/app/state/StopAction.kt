/*
 * Calls stopActor on the script and finishes in the same start call.
 */
package app.state

/** Stops the actor where it is. */
class StopAction : ScriptCommand() {
    override val type: String
        get() = "stop"

    override fun start() {
        getScript().stopActor()
        finish()
    }
}
