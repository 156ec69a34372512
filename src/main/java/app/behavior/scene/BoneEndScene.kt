package app.behavior.scene

import app.state.SlotState
import util.MathUtil
import village.animal.script.PoseType

class BoneEndScene : DogScript() {
    override fun getTransitionTime(cur: String, next: String): Float = 0f

    override fun onStart() {
        setPose(PoseType.STAND)
        // Empty the mouth slot before the end animation plays.
        enqueue(SlotState("mouth", ""))
        playAnimation("scene/digs/bone_end")
        // Drop the bone a little ahead of the dog, in the direction it faces
        queueCallback {
            // If directionSign gives 1 at worldX 100, the bone is placed at (140, worldY).
            getDog().boneState = Dog.BoneState.NONE
            getDog().bone =
                getDog().BoneTarget(
                    getDog().worldX + MathUtil.directionSign(getDog().direction) * 40f,
                    getDog().worldY,
                )
        }
        advanceCommands()
    }
}
