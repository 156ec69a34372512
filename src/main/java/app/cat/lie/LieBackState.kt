/*
 * Puts the cat on its back with a LIE_BACK pose command enqueued on activation, then plays the
 * asking-scratch animation on every tick.
 */
package app.cat.lie

import village.Activity
import village.animal.script.PoseType
import yo.nativeland.village.cat.Cat

class LieBackState : Activity() {
    override fun tick() {
        playAnimation("lie/back/asking_scratch")
    }

    val cat: Cat
        get() {
            return spineActor as Cat
        }

    override fun onActivate() {
        val command = cat.createPoseCommand(PoseType.LIE_BACK)
        enqueue(command)
    }
}
