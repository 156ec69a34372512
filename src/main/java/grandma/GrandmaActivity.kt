/*
 * Serves as the base for grandma's activities and adjusts walking for her rig. It slows walk/start
 * to 0.75 and maps the left and right end clips to matching hand-carry tracks. Home-out walks
 * become rotation/0 at the centre and nothing elsewhere, and transitions out of the second
 * home-out clip and its hand tracks take zero time. Its track queue is a single TrackFlipListener
 * that hooks the second home-out clip on track 0 and clears the activity's flip on a flip event or
 * when the clip ends.
 */
package grandma

import animation.AnimationOptions
import anims.GrandmaAnims
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import village.LandscapeScript
import village.SceneAnimator
import app.walk.SceneHelper

abstract class GrandmaActivity(id: String) : SceneHelper(id) {

    /**
     * One listener per activity, returned by every getTrackQueue call.
     */
    private val listener = TrackFlipListener(this)

    override fun getSpeedForAnimation(trackIndex: Int, animName: String): Float {
        if (animName == "walk/start") {
            return 0.75f
        }
        return super.getSpeedForAnimation(trackIndex, animName)
    }

    override fun getCarryAnim(baseAnim: String, trackIndex: Int): String? {
        if (baseAnim == "walk/end_left") {
            return "tracks/hand/end/hand_carry_left"
        }
        if (baseAnim == "walk/end_right") {
            return "tracks/hand/end/hand_carry_right"
        }
        return super.getCarryAnim(baseAnim, trackIndex)
    }

    override fun resolveWalkAnim(walkAnim: String, isCenter: Boolean): String? {
        return if (GrandmaAnims.homeOutAnims().contains(walkAnim)) {
            if (isCenter) "rotation/0" else null
        } else {
            super.resolveWalkAnim(walkAnim, isCenter)
        }
    }

    /**
     * A zero duration makes the next clip cut in with no blend.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur == GrandmaAnims.homeOutAnims()[1] || cur == "tracks/hand/home_out/hand_carry_right"
            || cur == "tracks/hand/home_out/hand_carry_left"
        ) {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun getTrackQueue(): TrackFlipListener {
        return listener
    }

    fun getGrandma(): Grandma {
        // Throws ClassCastException if the running actor is not a Grandma.
        return actor as Grandma
    }

    inner class TrackFlipListener(script: LandscapeScript) : SceneAnimator(script) {

        override fun createTrackEntry(
            trackIndex: Int,
            animData: AnimationOptions
        ): SpineTrackEntry? {
            val trackEntry = super.createTrackEntry(trackIndex, animData)
            // Only track-0 entries of the second home-out animation get the listener; all other
            // entries are returned unchanged.
            if (trackIndex == 0 && animData.animName == GrandmaAnims.homeOutAnims()[1] && trackEntry != null) {
                trackEntry.setListener { state, eventType, trackEntryTyped, eventName ->
                    handleFlipEvent(
                        this@GrandmaActivity,
                        state,
                        eventType,
                        trackEntryTyped,
                        eventName
                    )
                }
            }
            return trackEntry
        }

        private fun handleFlipEvent(
            activity: GrandmaActivity,
            state: SpineAnimationState,
            eventType: Int,
            entry: SpineTrackEntry,
            eventName: String
        ) {
            when (eventType) {
                // A keyed event unflips only when it is "flip"; the end of the clip always unflips.
                SpineTrackEntry.EVENT -> {
                    if (eventName == "flip") {
                        activity.setFlipped(false)
                    }
                }
                SpineTrackEntry.END -> {
                    activity.setFlipped(false)
                }
            }
        }

    }
}
