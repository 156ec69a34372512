/*
 * Moves a ScriptedAnimal to the level above (direction 3) or below (direction 4). For each
 * direction it queues a MotionCommand along that side's portal, from start to end, on the
 * destination level's layer. It then queues a callback that sets levelId, so the level switches
 * only after the motion finishes. Any other direction, an ANY level, a missing portal, a missing
 * lower level or going up from the backyard raises an error before anything is queued.
 */
package village.animal.script

import command.MotionCommand
import level.Level
import log.Log
import village.ActivityResult
import village.ScriptSpineActor
import village.map.VillageLevel

class TransitionScript(private val direction: Int) : ScriptSpineActor("transition") {
    /**
     * Rejects every activity while the transition runs.
     */
    override fun handleActivity(activityId: String): ActivityResult {
        return ActivityResult.REJECT
    }

    /**
     * A plain cast, so it throws if spineActor is not a ScriptedAnimal.
     */
    val animal: ScriptedAnimal
        get() = spineActor as ScriptedAnimal

    override fun execute() {
        if (animal.level.id == Level.Id.ANY) {
            error("Check failed.")
        }
        val motionId = "motion"
        when (direction) {
            3 -> {
                if (animal.level.id == VillageLevel.Id.BACKYARD) {
                    Log.putString("animal", "$animal")
                    Log.putString("animal.name", animal.name)
                    throw IllegalStateException("up from backyard")
                }
                val level = animal.level.up as VillageLevel
                val portal = checkNotNull(animal.level.upPortal)
                enqueue(MotionCommand(portal.start, motionId, level.layer, portal.end))
                queueCallback {
                    animal.levelId = level.id
                }
            }
            4 -> {
                val level = animal.level.down as VillageLevel?
                if (level == null) {
                    error("down level is null, levelId=${animal.levelId}, animal=${animal.name}")
                }
                val portal = checkNotNull(animal.level.downPortal)
                enqueue(MotionCommand(portal.start, motionId, level.layer, portal.end))
                queueCallback {
                    animal.levelId = level.id
                }
            }
            else -> {
                error("Unexpected direction=$direction")
            }
        }
        // Starts the queued motion; without this call nothing moves.
        advanceCommands()
    }
}
