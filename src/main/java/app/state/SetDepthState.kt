/*
 * Writes sortMode on the spine actor and finishes in the same start call.
 */
package app.state

/** Turns depth sorting of the actor on or off (sortMode 1 or 0). */
class SetDepthState(private val enabled: Boolean) : ScriptCommand() {
    override val type: String
        get() = "depth($enabled)"

    override fun start() {
        getScript().getSpineActor().sortMode = if (enabled) 1 else 0
        finish()
    }
}
