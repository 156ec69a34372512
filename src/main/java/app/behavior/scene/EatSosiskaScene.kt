/*
 * Plays the eating animation standing with the mouth slot emptied. A queued callback then resets
 * the dog's bone state to NONE.
 */
package app.behavior.scene

import app.state.SlotState
import village.animal.script.PoseType

class EatSosiskaScene : DogScript() {
    override fun getTransitionTime(cur: String, next: String): Float = 0f

    override fun onStart() {
        setPose(PoseType.STAND)
        enqueue(SlotState("mouth", ""))
        playAnimation("grandpa/eat/eat_one_sosiska")
        queueCallback { getDog().boneState = Dog.BoneState.NONE }
        advanceCommands()
    }
}
