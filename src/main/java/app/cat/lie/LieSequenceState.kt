/*
 * Puts the cat in the LIE pose at 0.8 speed. On each tick it passes TaskRunner.runParallel two
 * options, paired with 0.5 and 0.2: one enqueues a LieState script and the other a LieBackState
 * script.
 */
package app.cat.lie

import tasks.TaskRunner
import village.Activity
import village.animal.script.PoseType
import yo.nativeland.village.cat.Cat

class LieSequenceState : Activity() {
    init {
        setSpeed(0.8f)
    }

    private fun playLieState() {
        enqueueScript(LieState())
    }

    private fun playLieBackState() {
        enqueueScript(LieBackState())
    }

    override fun tick() {
        TaskRunner.runParallel(
            0.5f to { playLieState() },
            0.2f to { playLieBackState() },
        )
    }

    val cat: Cat
        get() {
            return spineActor as Cat
        }

    override fun onActivate() {
        val command = cat.createPoseCommand(PoseType.LIE)
        enqueue(command)
    }
}
