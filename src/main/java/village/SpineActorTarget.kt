/*
 * A disabled walk target just outside the viewport in the actor's direction. It takes its level
 * from scripted animals and its z from any other actor's worldZ.
 */
package village

import spine.SpineActor
import village.animal.script.ScriptedAnimal

class SpineActorTarget(private val spineActor: SpineActor) : WalkTarget() {
    init {
        enabled = false
        val direction = spineActor.direction
        x = spineActor.getOffViewportWorldX(direction)
        if (spineActor is ScriptedAnimal) {
            level = spineActor.levelId
        } else {
            z = spineActor.worldZ
        }
    }
}
