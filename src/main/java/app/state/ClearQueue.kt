/*
 * Clears the script's trackQueue and finishes in the same start call, so it never takes a frame.
 */
package app.state

/**
 * Empties the script's track queue (its SceneAnimator: the clips on the actor's tracks), so the
 * clip queued next starts clean. The commands queued behind it stay.
 */
class ClearQueue : ScriptCommand() {
    override val type: String
        get() = "clearQueue"

    override fun start() {
        getScript().trackQueue.clear()
        finish()
    }
}
