/*
 * Holds the cat in the LIE pose, set once by a pose command on activation, and plays a random
 * entry of Cat.lieAnimations at 0.8 speed on every tick.
 */
package app.cat.lie

import tasks.TaskRunner
import village.Activity
import village.animal.script.PoseType
import yo.nativeland.village.cat.Cat

class LieState : Activity() {
    init {
        setSpeed(0.8f)
    }

    override fun tick() {
        playAnimation(TaskRunner.randomItem(Cat.lieAnimations))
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
