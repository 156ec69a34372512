/*
 * Debug road walk for the dog: it is put on the road spot and walks along its facing to an x
 * beyond the view, keeping its z; a reset ends the script.
 */
package app.behavior.grandpa

import app.behavior.scene.DogScript
import app.state.SetAnimation
import app.state.SpawnAction
import geom.Point
import spot.SpotType

/**
 * Road walk test: the dog walks along the road in its facing direction until it is off screen.
 */
class GrandpaRoadBehavior : DogScript() {
    override fun doStart() {
        super.doStart()
        dog.setSpotType(SpotType.BenchSpot.ROAD)
        enqueue(SetAnimation("walk"))
        enqueue(SpawnAction(Point(dog.getOffViewportWorldX(dog.direction), dog.worldZ)))
    }

    override fun onReset() {
        finish()
    }
}
