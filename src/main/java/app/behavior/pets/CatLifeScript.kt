/*
 * Runs the cat's life as a chain of behaviours. On each onReset it either sends the cat toward
 * grandma's newly offered knitting or adds the behaviour nextBehavior returns. tick watches the
 * running behaviour and cancels it when knitting is offered or, except beside a human, once its
 * random deadline passes. The knit field remembers the knitting already taken up, and while the
 * innermost running script is the cat's knit part the activity manager names that activity
 * current.
 */
package app.behavior.pets

import app.behavior.explore.ExploreBehavior
import app.cat.lie.LieSequenceState
import app.scene.KnitActivity
import command.ScriptCommandWrapper
import app.state.SetAnimation
import app.state.SpawnAction
import geom.Point
import tasks.TaskRunner
import village.Activity
import village.LandscapeScript
import app.walk.GoTargetActivity

/**
 * The cat's own life. Whenever its queue runs dry it takes up the next behaviour: beside the
 * fishing grandpa while "fishing" is set, beside grandma's profile while "grandma_bench" is set,
 * otherwise exploring, looking around or lying down, picked by their weights. Those three never end
 * by themselves, so each is dropped after 10 to 30 s. At the tree it strolls there instead, ready to
 * play with grandma. Grandma's knitting, once offered, comes
 * first: the cat walks to its bench spot and plays its part there (the activity is current meanwhile).
 */
class CatLifeScript : CatScript() {
    /** The behaviour the cat is in (or walking to). */
    var current: Activity? = null
        private set
    /**
     * Deadline in elapsed seconds; tick cancels a timed behaviour once the elapsed time passes it.
     */
    private var untilSec = 0f

    /** The next behaviour; beside a human the cat first walks up to it. */
    fun nextBehavior(): Activity {
        // At the tree the cat gets a plain CatScript that turns on wander, which also allows
        // grandma's play interaction there.
        if (getCat().spotType == spot.SpotType.BenchSpot.TREE) return CatScript { it.enableWander() }
        // fishing is checked first, so with both flags set the cat goes to grandpa.
        val humanName = when {
            eventBus.isSet("fishing") -> "grandpa"
            eventBus.isSet("grandma_bench") -> "grandma"
            else -> null
        }
        if (humanName != null) {
            // If no actor has that name, the walk is skipped but the beside-human behaviour is
            // still returned.
            val human = worldContext.container.getChildByNameOrNullRecursive(humanName) as? spine.SpineActor
            if (human != null) {
                enqueue(SetAnimation("walk"))
                // The target is HUMAN_DISTANCE further along x: a human at x 500 sends the cat to
                // x 620 at the human's z.
                enqueue(SpawnAction(Point(human.worldX + HUMAN_DISTANCE, human.worldZ)))
            }
            return if (humanName == "grandpa") FishingBehavior() else ProfileYawnBehavior()
        }
        val options = listOf(ExploreBehavior(), LookBehavior(), LieSequenceState())
        // All three are built fresh on each call, and only the one at the weighted index is
        // returned.
        return options[TaskRunner.weightedIndex(options.map { it.weight })]
    }

    /**
     * The knitting the cat last took up; compared by identity, so the same offer is not taken
     * twice.
     */
    private var knit: KnitActivity? = null

    /** Grandma's knitting while she offers it and the cat has not yet taken it up. */
    private fun offeredKnit(): KnitActivity? {
        // Offered means her interaction is a KnitActivity, her active activity has its name and
        // the manager still lists it; otherwise null.
        val grandma = worldContext.grandma
        val k = grandma.interaction as? KnitActivity ?: return null
        val offered = grandma.activeActivityName() == k.activityName && worldContext.getActivities().hasActivity(k.activityName)
        return k.takeIf { offered && it !== knit }
    }

    /**
     * Follows current commands down through ScriptCommandWrapper scripts to the deepest
     * LandscapeScript; gives s itself when nothing deeper wraps one.
     */
    private fun innermost(s: LandscapeScript): LandscapeScript =
        ((s.commandQueue.getCurrent() as? ScriptCommandWrapper)?.script as? LandscapeScript)?.let { innermost(it) } ?: s

    override fun onReset() {
        // Ends the cat's knit activity left from an earlier offer before looking for a new one.
        if (knit != null && getCat().activeActivityName() == knit!!.activityName) getCat().finishActivity()
        val k = offeredKnit()
        // Knitting comes first: current is cleared, so tick cannot cancel the walk to the bench
        // spot.
        if (k != null) {
            knit = k
            current = null
            getCat().setActivity(k.activityName)
            add(GoTargetActivity(k.BenchSpot()))
            return
        }
        val behavior = nextBehavior()
        current = behavior
        // At elapsed 40 s with nextFloat 0.5, untilSec = 40 + 10 + 10 = 60.
        untilSec = getElapsedTime() + 10f + randomStream.nextFloat() * 20f
        add(behavior)
    }

    override fun tick(deltaMs: Long) {
        val k = knit
        // Recomputed every tick: the knit name only while the innermost script is the cat's knit
        // part, else null, so the walk there does not count.
        if (k != null) worldContext.getActivities().setCurrentActivity(k.activityName.takeIf { innermost(this) is KnitActivity.BenchSpot.KnitCatActor })
        val behavior = current ?: return
        // A new offer cancels even a behaviour beside a human, since this runs before the human
        // check.
        if (offeredKnit() != null && behavior.isStarted && !behavior.isFinished()) behavior.cancel()
        if (behavior is FishingBehavior || behavior is ProfileYawnBehavior) return
        // Only a started, unfinished behaviour is cancelled.
        if (behavior.isStarted && !behavior.isFinished() && getElapsedTime() > untilSec) behavior.cancel()
    }

    override fun doFinish() {
        super.doFinish()
        // With the life (ignore on disposes the cat), the cat's part in the knitting is no longer current.
        if (knit != null) worldContext.getActivities().setCurrentActivity(null)
    }

    companion object {
        /**
         * World x distance between a human and the spot the cat walks to beside them.
         */
        const val HUMAN_DISTANCE = 120f
    }
}
