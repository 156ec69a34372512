/*
 * Drives the door skeleton on track 0. play and setAnimation start a clip with a time scale,
 * isReady reports whether that clip is done, and dispose clears the tracks.
 */
package controller

import landscape.LandscapeView
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/** The house door: plays its open/close clips in step with the humans entering or leaving. */
class DoorController(private val door: SpineObject, private val view: LandscapeView) {
    /** Plays [anim] once at [scale] speed; null when the door skeleton lacks it. */
    fun play(anim: String, scale: Float): SpineTrackEntry? {
        if (!door.state.hasAnimation(anim)) return null
        val entry = door.state.setAnimation(0, anim, false)
        entry.timeScale = scale
        return entry
    }

    /**
     * Unlike play, starts the clip without checking that the skeleton has it, and may loop.
     */
    fun setAnimation(name: String, timeScale: Float, loop: Boolean): SpineTrackEntry {
        val entry = door.state.setAnimation(0, name, loop)
        entry.timeScale = timeScale
        return entry
    }

    /** The door is ready when no open/close clip is still playing. */
    fun isReady(): Boolean {
        val entry = door.state.getCurrent(0) ?: return true
        // A looping clip counts as ready at once; a one-shot open clip is not ready until it
        // completes.
        return entry.loop || entry.isComplete()
    }

    fun dispose() {
        door.state.clearTracks()
    }
}
