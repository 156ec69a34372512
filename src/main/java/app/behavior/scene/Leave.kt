/*
 * Dog sub-script: walks to an x beyond the view along its facing at its own z, then a callback
 * reports the exit; a reset finishes it.
 */
package app.behavior.scene

import app.state.SetAnimation
import app.state.SpawnAction
import geom.Point

/**
 * The dog walks off screen in the direction it faces, then reports that it has left.
 */
class Leave : DogScript() {
    override fun doStart() {
        super.doStart()
        enqueue(SetAnimation("walk"))
        enqueue(SpawnAction(Point(dog.getOffViewportWorldX(dog.direction), dog.worldZ)))
        addCallback { dog.exited() }
    }

    override fun onReset() {
        finish()
    }
}
