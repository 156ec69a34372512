/*
 * Stops the actor, then looks up "<walkMode>/stop", e.g. "walk/stop", on the skeleton. Without
 * that clip the command ends in start, even when waitForEnd is set. With the clip but no
 * waitForEnd, the clip plays on while the queue moves on.
 */
package app.state

/**
 * The end of a walk: plays the walk mode's stop clip on track 0 if the skeleton has one. With
 * [setWaitForEnd] the command ends with that clip, otherwise at once.
 */
class ArriveState : ScriptCommand() {
    private var waitForEnd = false
    private var playing = false

    fun setWaitForEnd(value: Boolean) {
        waitForEnd = value
    }

    override val type: String
        get() = "arrive"

    override fun start() {
        val script = getScript()
        script.stopActor()
        val clip = script.getSpineActor().walkMode + "/stop"
        if (script.getSpineObject().state.hasAnimation(clip)) {
            script.trackQueue.play(0, clip)
            playing = waitForEnd
        }
        if (!playing) finish()
    }

    override fun update(dt: Float) {
        tickTrack(0, dt)
    }
}
