package app.behavior.pets

import app.behavior.explore.ExploreBehavior
import app.cat.lie.LieSequenceState
import app.state.SetAnimation
import app.state.SpawnAction
import geom.Point
import tasks.TaskRunner
import village.Activity

/**
 * The cat's own life. Whenever its queue runs dry it takes up the next behaviour: beside the
 * fishing grandpa while "fishing" is set, beside grandma's profile while "grandma_bench" is set,
 * otherwise exploring, looking around or lying down, picked by their weights. Those three never end
 * by themselves, so each is dropped after 10 to 30 s.
 */
class CatLifeScript : CatScript() {
    /** The behaviour the cat is in (or walking to). */
    var current: Activity? = null
        private set
    private var untilSec = 0f

    /** The next behaviour; beside a human the cat first walks up to it. */
    fun nextBehavior(): Activity {
        val humanName = when {
            eventBus.isSet("fishing") -> "grandpa"
            eventBus.isSet("grandma_bench") -> "grandma"
            else -> null
        }
        if (humanName != null) {
            val human = worldContext.container.getChildByNameOrNullRecursive(humanName) as? spine.SpineActor
            if (human != null) {
                enqueue(SetAnimation("walk"))
                enqueue(SpawnAction(Point(human.worldX + HUMAN_DISTANCE, human.worldZ)))
            }
            return if (humanName == "grandpa") FishingBehavior() else ProfileYawnBehavior()
        }
        val options = listOf(ExploreBehavior(), LookBehavior(), LieSequenceState())
        return options[TaskRunner.weightedIndex(options.map { it.weight })]
    }

    override fun onReset() {
        val behavior = nextBehavior()
        current = behavior
        untilSec = getElapsedTime() + 10f + randomStream.nextFloat() * 20f
        add(behavior)
    }

    override fun tick(deltaMs: Long) {
        val behavior = current ?: return
        if (behavior is FishingBehavior || behavior is ProfileYawnBehavior) return
        if (behavior.isStarted && !behavior.isFinished() && getElapsedTime() > untilSec) behavior.cancel()
    }

    companion object {
        const val HUMAN_DISTANCE = 120f
    }
}
