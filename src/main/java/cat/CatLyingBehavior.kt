/*
 * Lays the cat down once when started. Every round after that plays one clip drawn at random from
 * the cat's lying clips, so rounds vary.
 */
package cat

import tasks.TaskRunner
import village.Activity
import village.animal.script.PoseType
import yo.nativeland.village.cat.Cat

/**
 * Winter shot: the cat lies down and plays a random lying clip each round.
 */
class CatLyingBehavior : Activity("cat_lying") {
    override fun doStart() {
        super.doStart()
        setPose(PoseType.LIE)
    }

    override fun onReset() {
        addPlayAnimation(TaskRunner.pickRandom(Cat.lieAnimations))
    }
}
