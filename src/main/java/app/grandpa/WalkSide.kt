/*
 * Queue command that faces grandpa to a side: if he already faces it, it finishes at once;
 * otherwise the direction is set and the "rotation/0" clip is ticked on track 0 each update.
 */
package app.grandpa

import app.state.ScriptCommand

/**
 * Turns grandpa to face [side] (1 left, 2 right) so the next walk or dig line heads that way. A real
 * turn plays "rotation/0" on track 0 and ends with it; facing that side already ends at once.
 */
class WalkSide(private val side: Int) : ScriptCommand() {
    override fun getLabel(): String = "walkSide($side)"

    override fun start() {
        val script = getScript()
        if (script.getDirection() == side) {
            finish()
            return
        }
        script.setDirection(side)
        script.trackQueue.play(0, "rotation/0")
    }

    override fun update(dt: Float) {
        tickTrack(0, dt)
    }
}
