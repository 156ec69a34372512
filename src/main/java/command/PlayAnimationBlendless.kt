/*
 * An animation command whose blendless flag is always set, whatever blend is passed.
 */
package command

import app.state.AnimationCommand

/** A clip that cuts in without a mix from the one playing. */
class PlayAnimationBlendless(name: String, loop: Boolean = false, blend: Boolean = false) : AnimationCommand(name, loop, blend) {
    init {
        blendless = true
    }
}
