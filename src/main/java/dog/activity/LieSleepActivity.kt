/*
 * Is a sleep activity. Start sets the side-lying pose and plays the sleep start. Each reset hands
 * three weighted tracks to TaskRunner, and command processing plays the sleep end.
 */
package dog.activity

import names.AnimationNames
import app.behavior.scene.Dog
import tasks.TaskRunner
import village.Activity
import village.ActivityResult
import village.animal.script.PoseType

class LieSleepActivity : Activity() {
    companion object {
        /**
         * This is kept apart from the generated list so the first track can always name it
         * directly.
         */
        private const val sleepIdleOne = "lie/rest/sleep/idle_1"
        private val sleepIdles = AnimationNames.generate("lie/rest/sleep/idle_", 5, 2)
    }

    init {
        setWeight(0.05f)
    }

    override fun handleActivity(activityId: String): ActivityResult = ActivityResult.PASS

    override fun onStart() {
        enqueue(getDog().poseCommand(PoseType.LIE_SIDE))
        playAnimation("lie/rest/sleep/start")
    }

    override fun onReset() {
        // The tracks pair the floats 1, 0.1 and 0.02 with the fixed first idle, a random generated
        // idle and idle_7.
        TaskRunner.runTracks(
            1f to { playSleepIdleOne(this) },
            0.1f to { playRandomSleepIdle(this) },
            0.02f to { playSleepIdleSeven(this) },
        )
    }

    /**
     * This plays the end animation whenever commands are processed, not only on a final exit.
     */
    override fun onCommandsProcessing() {
        playAnimation("lie/rest/sleep/end")
    }

    /**
     * The cast throws ClassCastException if the actor is not a Dog.
     */
    fun getDog(): Dog = spineActor as Dog

    private fun playSleepIdleOne(activity: LieSleepActivity) {
        activity.playAnimation(sleepIdleOne)
    }

    private fun playRandomSleepIdle(activity: LieSleepActivity) {
        activity.playAnimation(TaskRunner.pickRandom(sleepIdles))
    }

    private fun playSleepIdleSeven(activity: LieSleepActivity) {
        activity.playAnimation("lie/rest/sleep/idle_7")
    }
}
