/*
 * A walk step that first places the actor at its start point and layer, then runs as a SpawnAction
 * toward the end point. It swaps in its own clip when the skeleton has one.
 */
package command

import app.state.SpawnAction
import geom.Point

/**
 * Moves an animal through a level portal: it is put at [start], drawn on [layer], and walks to
 * [end]. The [motionId] clip plays while it moves if the skeleton has it, else the walk clip.
 */
class MotionCommand(private val start: Point, private val motionId: String, private val layer: Int, end: Point) : SpawnAction(end) {
    override val type: String
        get() = "motion($motionId)"

    override fun start() {
        val actor = getScript().getSpineActor()
        actor.worldX = start.x
        actor.worldZ = start.y
        actor.layerIndex = layer
        // Placement and the skip-path flag are set before super.start, so the walk begins from the
        // portal point.
        setSkipPath(true)
        super.start()
    }

    override fun walkClip(): String? {
        if (getScript().getSpineObject().state.hasAnimation(motionId)) return motionId
        return super.walkClip()
    }
}
