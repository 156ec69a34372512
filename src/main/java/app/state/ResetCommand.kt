package app.state

/** Empties the actor's tracks and puts its skeleton back in the setup pose. */
class ResetCommand : ScriptCommand() {
    override val type: String
        get() = "reset"

    override fun start() {
        val spine = getScript().getSpineObject()
        spine.state.clearTracks()
        spine.skeleton.setToSetupPose()
        finish()
    }
}
