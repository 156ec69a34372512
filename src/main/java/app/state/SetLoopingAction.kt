/*
 * Changes only the entry current on track 0, does nothing when that track is empty, and ends in
 * start.
 */
package app.state

/** Makes the clip now on track 0 loop (or stop looping at its end). */
class SetLoopingAction(private val looping: Boolean) : ScriptCommand() {
    override val type: String
        get() = "looping($looping)"

    override fun start() {
        getScript().getSpineObject().state.getCurrent(0)?.loop = looping
        finish()
    }
}
