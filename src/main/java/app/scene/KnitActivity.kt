/*
 * Runs a two-actor knitting scene between grandma and a cat. Each actor's thinking step advances
 * the shared phase and plays a ball-playing loop when the half-phase is 0. Otherwise it queues
 * GoneState, clears its tracks and hands the phase back. On that exit the cat side also queues a
 * SpawnAction beside the cat, level with the bench. BenchSpot places the cat at a fixed node with
 * an offset from grandma's registered x. Its KnitCatActor checks on start whether grandma and the
 * cat track are still running the knitting.
 */
package app.scene

import app.behavior.pets.ActivityManager
import app.behavior.explore.ExploreBehavior
import yo.nativeland.village.cat.Cat
import app.behavior.pets.CatScript
import app.state.GoneState
import app.state.SpawnAction
import spine.SpineActor
import spot.Spot
import village.animal.script.PoseType
import village.animal.script.TargetScriptAnimal
import geom.Point
import action.ActionContext
import village.Human
import village.ScriptSpineActor
import grandma.Grandma
import grandma.GrandmaActivity
import registry.ValueRegistry
import util.MathUtil

class KnitActivity(private val grandma: Grandma, private val cat: Cat): VillageActivity(grandma, cat) {

    /** GrandmaKnitScene's form: the cat is the arena's, and the knitting is offered through the village's activities. */
    constructor(grandma: Grandma, activities: ActivityManager) : this(grandma, grandma.arena.cat)
    val activityName = "activity_knit"

    companion object {
        private val benchPosition = Point(193f, -38f)
    }

    /**
     * Picks the animation folder from the actor's name; getValue throws NoSuchElementException for
     * any name other than "grandma" or "cat".
     */
    private fun animationPrefix(actor: SpineActor): String {
        return mapOf(
            "grandma" to "cat/knitting",
            "cat" to "grandma/knitting"
        ).getValue(actor.requireName())
    }

    /**
     * Clearing the tracks before onPhaseReady means no knitting animation is still queued when the
     * phase is handed back.
     */
    private fun finishKnitting(actor: ScriptSpineActor) {
        actor.spineActor.clearTracks()
        actor.onPhaseReady()
    }

    override fun thinkingA(actor: ScriptSpineActor) {
        require(actor is GrandmaActivity)
        val animationName = animationPrefix(actor.spineActor)
        setPhase(phase() + 1)
        if (halfPhase() == 0) {
            actor.playAnimationNow("$animationName/ball_playing")
        } else {
            actor.enqueue(GoneState())
            finishKnitting(actor)
        }
    }

    override fun thinkingB(actor: ScriptSpineActor) {
        require(actor is CatScript)
        val animationName = animationPrefix(actor.spineActor)
        setPhase(phase() + 1)

        if (halfPhase() == 0) {
            actor.playAnimationNow("$animationName/ball_playing")
        } else {
            actor.enqueue(GoneState())
            // Worked: a cat at x 50 whose direction gives sign -1 is spawned at x -50, at the
            // bench spot's z.
            actor.enqueue(
                SpawnAction(
                    Point(
                        cat.worldX + MathUtil.directionSign(cat.direction) * 100f,
                        spotRegistry().spot(Spot.Type.BENCH).posZ()
                    )
                ))
            finishKnitting(actor)
        }
    }

    override fun onBegin() {
    }

    inner class BenchSpot : TargetScriptAnimal(Spot.Type.BENCH) {
        init {
            nodeId = 34
            xOffset = ValueRegistry.xPositions().getValue(Human.GRANDMA).toFloat() + benchPosition.coordinates[0]
            // With the fixed bench point this gives z 27 (-38 + 65); x is grandma's registered x
            // plus 193, and getValue throws if GRANDMA has no entry.
            zOffset = benchPosition.coordinates[1] + 65f
            direction = 1
            isPlaced = true
            isEnabled = true
        }

        override fun createAction(spineActor: SpineActor): CatScript {
            return KnitCatActor(this@KnitActivity)
        }

        inner class KnitCatActor(private val knit: KnitActivity): CatScript() {
            override fun onStart() {
                // If grandma or the cat track has stopped the knitting, the script ends. If
                // grandma is running it as her active activity, nothing starts. Otherwise the cat
                // begins exploring.
                if (knit.grandma.isRunning(knit.activityName) && catTrack.isRunning(knit.activityName)) {
                    if (knit.grandma.activeActivityName() == knit.activityName) {
                        return
                    }
                    playFirstStep(ExploreBehavior())
                } else {
                    finish()
                }
            }

            override fun onUpdate() {
                setPose(PoseType.SIT)
                // After sitting, the queued callback stops the cat track.
                queueCallback(::handleKnitDone)
            }

            private fun handleKnitDone(script: ActionContext) {
                catTrack.stop()
            }
        }
    }
}
