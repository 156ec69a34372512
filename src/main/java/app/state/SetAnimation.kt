/*
 * Finishes in start. Only mode "run" takes runSpeed; any other named mode takes walkSpeed, e.g.
 * "sneak" still moves at walkSpeed. The empty default is the clear-track form that
 * ClearTrackAction names.
 */
package app.state

/**
 * Sets the walk mode ("walk", "run") and the matching speed for the moves that follow. With no
 * mode it is the step before a clip: track 0 is cleared so the next clip starts clean.
 */
class SetAnimation(private val mode: String = "") : ScriptCommand() {
    override val type: String
        get() = if (mode.isEmpty()) "clearTrack" else "setAnimation($mode)"

    override fun start() {
        val script = getScript()
        if (mode.isEmpty()) {
            script.getSpineObject().state.clearTrack(0)
        } else {
            val actor = script.getSpineActor()
            actor.walkMode = mode
            script.setSpeed(if (mode == "run") actor.runSpeed else actor.walkSpeed)
        }
        finish()
    }
}
