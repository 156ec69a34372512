/*
 * Is an activity that enqueues the dog's lie-on-paws pose on start. On each reset it plays an idle
 * animation chosen from the dog's idle set.
 */
package dog.activity

import app.behavior.scene.Dog
import tasks.TaskRunner
import village.Activity
import village.ActivityResult
import village.animal.script.PoseType

class LieOnPawsActivity : Activity() {
    init {
        setWeight(0.8f)
    }

    override fun handleActivity(activityId: String): ActivityResult = ActivityResult.PASS

    override fun onStart() {
        enqueue(getDog().poseCommand(PoseType.LIE_ON_PAWS))
    }

    override fun onReset() {
        playAnimation(TaskRunner.pickRandom(Dog.DogSounds.getIdleAnimations()))
    }

    /**
     * The cast throws ClassCastException if the actor is not a Dog.
     */
    fun getDog(): Dog = spineActor as Dog
}
