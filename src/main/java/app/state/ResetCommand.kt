/*
 * Does all its work in start and ends the same frame: tracks cleared, setup pose restored, and
 * extractAI called only when getAiFunction() is not null.
 */
package app.state

/** Empties the actor's tracks and puts its skeleton back in the setup pose; a duet part leaves the duet's AI. */
class ResetCommand : ScriptCommand() {
    override val type: String
        get() = "reset"

    override fun start() {
        val spine = getScript().getSpineObject()
        spine.state.clearTracks()
        spine.skeleton.setToSetupPose()
        if (getScript().getAiFunction() != null) getScript().extractAI()
        finish()
    }
}
