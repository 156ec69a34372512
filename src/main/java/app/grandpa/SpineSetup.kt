/*
 * Two helpers for a prop skeleton: prepare resets the setup pose and turns off mixing, start loops
 * "idle" on track 0 and sets it playing.
 */
package app.grandpa

import rs.lib.mp.spine.SpineObject

/** Prepares a prop skeleton: setup pose, no mixing, then starts its idle loop. */
class SpineSetup {
    companion object {
        fun prepare(obj: SpineObject) {
            obj.skeleton.setToSetupPose()
            obj.setDefaultMix(0f)
        }

        fun start(obj: SpineObject) {
            obj.state.setAnimation(0, "idle", true)
            obj.setPlaying(true)
        }
    }
}
