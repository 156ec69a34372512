/*
 * The new direction is set before the clip lookup, so the actor faces the new way even when no
 * "<walkMode>/turn" clip exists ("run/turn" for walk mode run). Direction 0, or the same direction
 * without the flag, ends the command in start with nothing changed.
 */
package app.state

/**
 * Turns the actor to [direction] (1 left, 2 right). A real turn plays the walk mode's turn clip
 * on track 0 when the skeleton has one and ends with it; otherwise it ends at once.
 */
class TurnCommand(private val direction: Int) : ScriptCommand() {
    private var turning = false
    private var force = false

    /** With the flag the turn clip plays even when the actor already faces [direction]. */
    fun setFlag(value: Boolean) {
        force = value
    }

    override val type: String
        get() = "turn($direction)"

    override fun start() {
        val script = getScript()
        val actor = script.getSpineActor()
        if (direction == 0 || actor.direction == direction && !force) {
            finish()
            return
        }
        actor.direction = direction
        val clip = actor.walkMode + "/turn"
        if (script.getSpineObject().state.hasAnimation(clip)) {
            script.trackQueue.play(0, clip)
            turning = true
        } else {
            finish()
        }
    }

    override fun update(dt: Float) {
        // Without a turn clip, update only ends the command; with one, tickTrack ends it when the
        // clip on track 0 completes.
        if (turning) tickTrack(0, dt) else finish()
    }
}
