/*
 * Sets the given pose once at start, clamped to PoseType's range, then replays the graze clip
 * every round.
 */
package cow

import village.Activity
import village.animal.script.PoseType

/**
 * Shot effect: the cow takes pose [pose] (an index of PoseType, 0 = stand) and grazes,
 * one "idle/graze" round after another.
 */
class GrazeEffect(private val pose: Int) : Activity("graze") {
    /**
     * Used only as a label for toString; setName changes how the effect prints.
     */
    private var name = "graze"

    fun setName(value: String) {
        name = value
    }

    override fun doStart() {
        super.doStart()
        setPose(PoseType.entries[pose.coerceIn(0, PoseType.entries.size - 1)])
    }

    override fun onReset() {
        addPlayAnimation("idle/graze")
    }

    override fun toString(): String = "GrazeEffect($name)"
}
