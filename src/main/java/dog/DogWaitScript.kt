/*
 * An activity that each tick runs the base tick and then the doTick hook. owner wraps the actor so
 * a subclass can put the dog back to standing.
 */
package dog

import village.Activity
import village.animal.script.PoseType
import village.animal.script.ScriptedAnimal

/**
 * A sub-script that holds the dog while a partner is busy; subclasses decide each frame in
 * doTick() when to finish, and reset the dog's pose when done.
 */
open class DogWaitScript : Activity("dogWait") {
    /** The dog this script holds. */
    val owner: Owner
        get() = Owner(getSpineActor() as ScriptedAnimal)

    /**
     * A new wrapper is built on each read of owner; an actor that is not a ScriptedAnimal fails
     * the cast.
     */
    class Owner(private val animal: ScriptedAnimal) {
        fun resetPose() {
            animal.setPose(PoseType.STAND)
        }
    }

    open fun doTick() {}

    override fun doTick(deltaMs: Long) {
        super.doTick(deltaMs)
        doTick()
    }
}
