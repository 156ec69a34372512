/*
 * Base for animal behaviour scripts. It holds a pick weight and turns pose requests into the
 * animal's pose command, queued on the script. The several pose method names all forward to
 * setPose, while createPoseCommand builds the same command without queuing it. Subclasses may
 * override the idle clip set and the check for moving straight between two items.
 */
package village

import app.state.ScriptCommand
import items.Items
import village.animal.script.PoseType
import village.animal.script.ScriptedAnimal

/**
 * Base of the animal scripts (dog, cat and their behaviours). An animal's behaviours are picked
 * by [weight]; pose changes are queued as the animal's pose command.
 */
abstract class Activity(id: String) : LandscapeScript(id) {
    /**
     * Defaults to 1, so behaviours whose weight is never set are equally likely.
     */
    private var weightValue = 1f

    constructor() : this("activity")

    /** How likely this behaviour is picked among its siblings. */
    val weight: Float
        get() = weightValue

    fun setWeight(w: Float) {
        weightValue = w
    }

    /** Throws ClassCastException if the actor is not an animal. */
    val animal: ScriptedAnimal
        get() = getActor() as ScriptedAnimal

    /** Queues the change to pose [p] (its transition clip, then its idle). */
    fun setPose(p: PoseType) {
        // Each call queues its own command; two calls queue two pose changes.
        enqueue(animal.createPoseCommand(p))
    }

    fun setState(p: PoseType) = setPose(p)

    fun requestPose(p: PoseType) = setPose(p)

    fun setTargetPose(p: PoseType) = setPose(p)

    fun addCommand(p: PoseType) = setPose(p)

    fun createPoseCommand(p: PoseType): ScriptCommand = animal.createPoseCommand(p)

    /** Idle clips the animal may play while it has nothing else to do. */
    open val idleAnimationNames: Set<String>
        get() = setOf("idle", "idle/default")

    /** Whether the animal may go straight from [from] to [to] without walking round. */
    open fun canMoveBetween(from: Items.Item, to: Items.Item): Boolean = true
}
