/*
 * Plays the end of grandpa's fishing sleep with a cat, and both actors are started. thinkingA
 * queues the cat's part: a busted animation, a turn, a run away, a walk to a seat, sitting down
 * and FinishState. thinkingB clears grandpa's queues and plays his wake-up and busted animations,
 * using the winter set on a winter landscape. A callback then adds the fishing_sleep task back and
 * starts a random scene walk before his FinishState.
 */
package app.scene

import app.state.ClearQueue
import app.state.MoveCommand
import app.state.FinishState
import app.state.SetAnimation
import app.walk.SceneWalk
import geom.Point
import util.MathUtil
import village.ScriptSpineActor
import village.animal.script.PoseType
import yo.nativeland.village.cat.Cat
import yo.nativeland.village.cat.CatSeatLocator
import app.behavior.pets.FishingBehavior
import village.animal.script.PoseCommand
import app.grandpa.GrandpaBase
import village.direction

class FishingSleepScript(
    a: ScriptSpineActor,
    b: ScriptSpineActor
) : DualActorScript(a, b, DualActorScript.StartMode.BOTH) {
    override fun thinkingA(s: ScriptSpineActor) {
        require(s is FishingBehavior)

        s.apply {
            val cat = spineActor as Cat
            enqueue(ClearQueue())
            playAnimationAsync("grandpa/fisher/fishing_busted")
            queueCallback {
                // The flip uses the direction the cat has when this callback runs, so the run that
                // follows heads the other way.
                s.direction = MathUtil.flip(s.direction)
                cat.setPose(PoseType.STAND)
            }
            enqueue(SetAnimation("run"))
            // The target is fixed from the cat's position when thinkingA runs: a cat at worldX 500
            // runs to 300 at the same Z.
            val runOff = MoveCommand(Point(spineActor.worldX - 200, spineActor.worldZ))
            runOff.setSkipPath(true)
            enqueue(runOff)
            enqueue(SetAnimation("walk"))
            // The seat is looked up now, while the queue is built, and not when the cat reaches
            // this step.
            val moveToSeat = MoveCommand(CatSeatLocator(s).findSeat(s))
            moveToSeat.setExactTarget(true)
            enqueue(moveToSeat)
            enqueue(PoseCommand(PoseType.SIT))
            enqueue(FinishState())
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        check(s is GrandpaBase)
        // Any landscape code other than winter selects the regular fishing animations.
        val landCode = s.villageLandscape.context.model.landscapeInfo.getCode()
        // Winter landscapes use the ice fishing animations
        val ice = landCode == "winter"

        s.apply {
            enqueue(ClearQueue())
            commandQueue.cancel()

            val firstAnim = if (ice) "winter_fishing/sleep/finish" else "fishing_sleep_end"
            playAnimation(firstAnim)

            val secondAnim = if (ice) "winter_fishing/sleep/fishing_cat_busted" else "fishing_cat_busted"
            playAnimation(secondAnim)

            // Queued after both animations, so the task is added back and the walk starts only
            // after the busted scene.
            queueCallback {
                taskQueue.add("fishing_sleep")
                sceneWalk.startWalk(SceneWalk.Mode.RANDOM)
            }
            commandQueue.add(FinishState())
        }
    }
}
