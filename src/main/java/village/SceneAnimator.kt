/*
 * Plays Spine clips for one LandscapeScript's actor. play checks that the clip exists, then either
 * sets it or queues it after the current one, and fills in mix, speed, reverse and additive from
 * AnimationOptions and the script. The alias names at the bottom all go through play, so every
 * caller gets the same missing-clip failure.
 */
package village

import animation.AnimationOptions
import rs.core.severe
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Puts clips on the tracks of the script's actor. A NaN mix takes the script's transition time
 * from the clip now on the track, and a clip's speed is the script's speed for it times the
 * options' time scale. Script classes may give their own (GrandmaActivity.TrackFlipListener).
 */
open class SceneAnimator(protected val script: LandscapeScript) {

    /** Throws IllegalStateException when the clip cannot be set (the skeleton lacks it). */
    fun play(track: Int, options: AnimationOptions): SpineTrackEntry {
        // createTrackEntry has already logged the missing clip; checkNotNull then throws with the
        // actor, clip and track in the message.
        return checkNotNull(createTrackEntry(track, options)) {
            script.getActor().getName() + ": can't play \"" + options.animName + "\" on track " + track
        }
    }

    fun play(track: Int, name: String, loop: Boolean = false, queued: Boolean = false): SpineTrackEntry {
        return play(track, AnimationOptions(name, loop, queued))
    }

    /** Sets (or, when queued, appends) the clip; null when the skeleton has no such clip. */
    open fun createTrackEntry(trackIndex: Int, animData: AnimationOptions): SpineTrackEntry? {
        val state = script.getSpineObject().state
        // Checked first, so a missing name is logged and returns null before any state call.
        if (!state.hasAnimation(animData.animName)) {
            severe(script.getActor().getName() + ": no animation \"" + animData.animName + "\"")
            return null
        }
        val previous = state.getCurrent(trackIndex)
        // Queuing needs a current entry; on an empty track, a queued request falls back to
        // setAnimation.
        val entry = if (animData.queued && previous != null) {
            state.addAnimation(trackIndex, animData.animName, animData.loop, animData.delay)
        } else {
            state.setAnimation(trackIndex, animData.animName, animData.loop)
        }
        // Empty name when the track was empty, so the transition lookup sees no previous clip.
        val from = previous?.animationName ?: ""
        // NaN means the script decides, e.g. for a walk to idle change; any other number,
        // including 0, is used as given.
        entry.mixDuration = if (animData.mixDuration.isNaN()) script.getTransitionTime(from, animData.animName) else animData.mixDuration
        // E.g. a script speed of 1.5 times an options scale of 2 gives a timeScale of 3.
        entry.timeScale = script.getAnimationSpeed(trackIndex, animData.animName) * animData.timeScale
        entry.reverse = animData.reverse
        entry.additive = animData.additive
        return entry
    }

    /** Empties every track. */
    fun clear() {
        script.getSpineObject().state.clearTracks()
    }

    // ---- Other names callers use ----

    fun playTrack(track: Int, name: String, loop: Boolean = false, queued: Boolean = false) = play(track, name, loop, queued)

    fun playAnimation(track: Int, name: String, loop: Boolean = false, queued: Boolean = false) = play(track, name, loop, queued)

    fun setAnimation(track: Int, name: String, loop: Boolean = false, queued: Boolean = false) = play(track, name, loop, queued)

    fun setTrackAnimation(track: Int, name: String, loop: Boolean = false, queued: Boolean = false) = play(track, name, loop, queued)

    /**
     * Unlike the other aliases, queued defaults to true here.
     */
    fun addAnimation(track: Int, name: String, loop: Boolean = false, queued: Boolean = true) = play(track, name, loop, queued)

    fun set(track: Int, options: AnimationOptions) = play(track, options)

    fun setTrack(track: Int, options: AnimationOptions) = play(track, options)

    fun applyAnimation(track: Int, options: AnimationOptions) = play(track, options)
}
