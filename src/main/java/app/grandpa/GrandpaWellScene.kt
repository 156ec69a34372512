/*
 * Plays grandpa fetching water from the well. doStart ties well walk speeds to movement, then puts
 * him at node 33 or walks him out of the house to it. It then queues drawing water, the walk to
 * node 2, the door wait and a home entry with well animations. TakeWaterAction plays the draw
 * animation on grandpa and the well skeleton, keeps the well's track time matched to his, and
 * finishes when his track completes. The walk, home-out and mix overrides swap in bucket, diagonal
 * and door variants.
 */
package app.grandpa

import app.state.FinishState
import app.state.ScriptCommand
import app.state.SpawnAction
import app.state.WaitDoorState
import geom.Point
import geom.Vector3
import rs.lib.mp.spine.SpineObject
import spine.SpineActor

class GrandpaWellScene: GrandpaBase("grandpa_well") {

    private val wellActor: SpineActor
        get() {
            // Looked up by name on each access; the cast throws if no child named "well_spn" is a
            // SpineActor.
            return getPixiContainer().getChildByName("well_spn") as SpineActor
        }

    private val wellSpineObject: SpineObject
        get() {
            return wellActor.getSpineObject()
        }

    override fun getWalkAnimation(f: Float, isStart: Boolean): String {
        var anim: String
        // Applies only while the base animation is "walk". At start, f below 20 gives the empty
        // bucket when the direction is 1 and the full bucket otherwise, while f of 20 or more
        // gives diagonal_walk_45. When not starting, f of 20 or more gives diagonal_walk_from_45.
        // For example, with isStart false and f 10, the empty bucket stays.
        if (getSpineActor().getBaseAnimation() == "walk") {
            anim = "well/walk_empty_bucket"
            if (isStart) {
                if (f < 20) {
                    if (getDirection() != 1) {
                        anim = "well/walk_full_bucket"
                    }
                } else {
                    anim = "well/diagonal_walk_45"
                }
            } else if (!(f < 20)) {
                anim = "well/diagonal_walk_from_45"
            }
        } else {
            anim = super.getWalkAnimation(f, isStart)
        }
        return anim
    }

    override fun getHomeOutAnimation(type: Int): Pair<String, String> {
        setDirection(1)
        // The direction is set before this check, so it changes even when a type other than 1
        // throws.
        require(type == 1)
        return Pair("well/home_out", "open_home_out")
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Switches to any home_out animation with no blend, and blends into home_in_45 over 0.25.
        if (next.contains("home_out")) return 0f
        if (next.contains("home_in_45")) return 0.25f
        return super.getMixDuration(cur, next)
    }

    override fun doStart() {
        super.doStart()
        setStartProgress(0.0f)
        // Walk animations at the well follow the actor's movement speed
        getSpineActor().setAnimationSpeedProvider { name, _ ->
            if (name.startsWith("well/") && name.contains("walk")) {
                getSpineActor().getMoveSpeed() * getSpineActor().getSpeedFactor()
            } else {
                Float.NaN
            }
        }
        if (hasFlag(1)) {
            setDirection(1)
            teleportToNode(33)
        } else {
            exitHome(1)
            val state = SpawnAction(33)
            state.setFast(true)
            enqueue(state)
        }
        enqueue(TakeWaterAction())
        enqueue(SpawnAction(2))
        enqueue(WaitDoorState())
        val action = GrandpaHomeScene.HomeEnterState(getGrandpa())
        action.setAutoClose(false)
        action.setAnimations(Pair("well/home_in_45", "open_home_in_well"))
        enqueue(action)
        enqueue(FinishState())
    }

    inner class TakeWaterAction: ScriptCommand() {
        private val label = "takeWater"

        override val name: String get() {
            return label
        }

        override fun update(delta: Float) {
            val track = this@GrandpaWellScene.getSpineActor().getTrackEntries()[0]
            // Keep the well animation in sync with grandpa's track
            val wellTrack = wellSpineObject.getState().getCurrent(0)
            if(track!= null && wellTrack != null) {
                // Copying the time on each update makes the well skeleton follow grandpa's draw
                // animation frame by frame.
                wellTrack.setTrackTime(track.getTrackTime())
            }
            // A missing track counts as complete, so the action ends instead of waiting.
            val isComplete = track == null || track.isComplete()
            if(isComplete)
                {
                    finish()
                }
        }

        override fun start() {
            this@GrandpaWellScene.getTrackQueue().playAnimation(0, "well/take_water", false)
            wellSpineObject.setAnimation(0, "animation", false, false)
            val vector: Vector3 = this@GrandpaWellScene.getMovement().getVelocity()
            // Copies the point's two values into velocity components 0 and 2, leaving component 1
            // as it was.
            val point: Point = Point(0.0f)
            vector.getComponents()[0] = point.getValues()[0]
            vector.getComponents()[2] = point.getValues()[1]
        }
    }
    companion object {

    }
}
