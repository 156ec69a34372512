/*
 * Starts the bone-dig scene. Most runs play a plain or happy start, then a looping idle, then put
 * the bone in the mouth slot. A callback then marks the dog as holding a bone.
 */
package app.behavior.scene

import app.state.LoopAnimation
import app.state.SlotState
import kotlin.random.Random
import tasks.TaskRunner

class BoneScene : DogScript() {
    override fun getTransitionTime(cur: String, next: String): Float = 0f

    override fun onStart() {
        val rng = Random
        // With nextFloat in [0,1), about one run in five takes this branch. It returns early, so
        // it queues no idle, no mouth slot and no bone-state change.
        if (rng.nextFloat() < 0.2f) {
            val anims = arrayOf(
                "scene/digs/bone_start_happy_back",
                "scene/digs/bone_start_happy_back_lick",
                "scene/digs/bone_start_happy_back_sniff",
            )
            playAnimation(TaskRunner.pickRandom(anims))
            advanceCommands()
            return
        }
        playAnimation(if (rng.nextBoolean()) "scene/digs/bone_start" else "scene/digs/bone_start_happy")
        val idle = LoopAnimation("idle/default")
        idle.looping = true
        enqueue(idle)
        enqueue(SlotState("mouth", "bone_1"))
        // This clears the ground bone reference together with setting the state to BONE.
        queueCallback { getDog().boneState = Dog.BoneState.BONE; getDog().bone = null }
        advanceCommands()
    }
}
