/*
 * Gives the dog a walk-and-idle scene with random branches. On start it may play a walk start with
 * one of two idles. On reset it passes four activity tracks to TaskRunner.runTracks and may
 * advance commands. Activity ids are never handled.
 */
package app.behavior.scene

import dog.activity.LieOnPawsActivity
import dog.activity.LieRestActivity
import dog.activity.LieSleepActivity
import kotlin.random.Random
import peeing.PeeingActivity
import tasks.TaskRunner
import village.ActivityResult

class WalkAndIdleScene : DogScript() {
    /**
     * This is private and never reassigned here, so onReset advances only when nextFloat is below
     * 0.5.
     */
    private var threshold = 0.5f

    override fun onStart() {
        // When nextFloat is 0.5 or more, onStart queues nothing and does not advance commands.
        if (Random.nextFloat() < 0.5f) {
            startWalkActivities()
            advanceCommands()
        }
    }

    override fun onReset() {
        // Each pair gives TaskRunner a float and a lambda. Every lambda starts a fresh activity
        // instance on this scene.
        TaskRunner.runTracks(
            0.7f to { startPeeingActivity(this) },
            0.5f to { startLieOnPaws(this) },
            0.5f to { startLieRest(this) },
            0.2f to { startSleep(this) },
        )
        // This check is separate from the tracks above. Advancing depends on a second random draw.
        if (Random.nextFloat() < threshold) {
            advanceCommands()
        }
    }

    override fun handleActivity(activityId: String): ActivityResult = ActivityResult.PASS

    private fun startWalkActivities() {
        playAnimation("walk/start")
        TaskRunner.runTracks(
            0.5f to { playPeeingIdle(this) },
            0.5f to { playShakeOffIdle(this) },
        )
    }

    private fun playPeeingIdle(scene: WalkAndIdleScene) {
        scene.playAnimation("idle/peeing")
    }

    private fun playShakeOffIdle(scene: WalkAndIdleScene) {
        scene.playAnimation("idle/shakes_off")
    }

    private fun startPeeingActivity(scene: WalkAndIdleScene) {
        scene.startActivity(PeeingActivity())
    }

    private fun startLieOnPaws(scene: WalkAndIdleScene) {
        scene.startActivity(LieOnPawsActivity())
    }

    private fun startLieRest(scene: WalkAndIdleScene) {
        scene.startActivity(LieRestActivity())
    }

    private fun startSleep(scene: WalkAndIdleScene) {
        scene.startActivity(LieSleepActivity())
    }
}
