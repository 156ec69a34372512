/*
 * Is a side-lying rest activity. On reset it either hands off to a sleep activity or plays one of
 * the generated rest idles.
 */
package dog.activity

import names.AnimationNames
import app.behavior.scene.Dog
import kotlin.random.Random
import tasks.TaskRunner
import village.Activity
import village.ActivityResult
import village.animal.script.PoseType

class LieRestActivity : Activity() {
    companion object {
        private val restIdleAnimations = AnimationNames.generate("lie/rest/idle_", 4, 1)
    }

    init {
        setWeight(0.2f)
    }

    override fun handleActivity(activityId: String): ActivityResult = ActivityResult.PASS

    override fun onStart() {
        enqueue(getDog().poseCommand(PoseType.LIE_SIDE))
    }

    override fun onReset() {
        // The chance is half of weight, so a weight of 0.2 means nextFloat must fall below 0.1.
        // Returning skips the rest idle for that reset.
        if (Random.nextFloat() < weight * 0.5) {
            startActivity(LieSleepActivity())
            return
        }
        playAnimation(TaskRunner.pickRandom(restIdleAnimations))
    }

    /**
     * The cast throws ClassCastException if the actor is not a Dog.
     */
    fun getDog(): Dog = spineActor as Dog
}
