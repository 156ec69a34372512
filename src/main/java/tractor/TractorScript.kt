/*
 * Drives the tractor across the road by queuing a spawn action toward the off-viewport x on its
 * facing side. doStart shows it and, unless flag 1 is set, first moves it to the opposite edge.
 * onReset either hides it and finishes, or, with wander on, flips its direction and drives again.
 */
package tractor

import app.state.SpawnAction
import geom.Point
import village.LandscapeScript

/**
 * The tractor drives along the road from one side of the screen to the other and parks off
 * screen. With wander enabled it turns and drives back on every refill; flag 1 makes it start
 * from where it stands instead of the off-screen edge.
 */
class TractorScript(private val setup: (TractorScript) -> Unit) : LandscapeScript("tractor") {
    private var wander = false

    fun enableWander() {
        wander = true
    }

    override fun onScriptPrepared() {
        super.onScriptPrepared()
        setup(this)
    }

    override fun doStart() {
        super.doStart()
        val tractor = getSpineActor()
        tractor.isVisible = true
        // 3 minus direction swaps sides: direction 1 starts at side 2, and drive then heads to
        // side 1.
        if (!hasFlag(1)) tractor.worldX = tractor.getOffViewportWorldX(3 - tractor.direction)
        drive()
    }

    override fun onReset() {
        if (!wander) {
            getSpineActor().isVisible = false
            finish()
            return
        }
        // Flipping first makes drive target the other edge, e.g. direction 2 becomes 1.
        getSpineActor().direction = 3 - getSpineActor().direction
        drive()
    }

    private fun drive() {
        val tractor = getSpineActor()
        // The target keeps the tractor's current worldZ, so it stays at the same depth.
        enqueue(SpawnAction(Point(tractor.getOffViewportWorldX(tractor.direction), tractor.worldZ)))
    }
}
