/*
 * Sets the horse's skeleton names in init. Once it is loaded, start moves an unplaced horse onto
 * the road at the level's default depth. Each walk is a GoTargetScript to an x on the road, and
 * both script factories also set hasCart.
 */
package horse

import landscape.LandscapeView
import spot.SpotType
import village.WalkTarget
import village.animal.script.GoTargetScript
import village.animal.script.ScriptedAnimal

/**
 * The horse: walks the village routes, with or without its cart. Route i leads to the x of
 * [ROUTE_ENDS] entry i (the far left, the house, the river, ...).
 */
open class Horse(view: LandscapeView?) : ScriptedAnimal(view) {
    init {
        name = "horse"
        baseName = "horse"
        atlasName = "horse"
        skeletonFiles = arrayOf("horse.skel")
        standAnimation = "idle/default"
    }

    var hasCart = false
        private set

    /** The horse waits on the road until an event sends it along a route. */
    override fun start() {
        super.start()
        whenLoaded {
            // Only a horse with spot ANY is moved; a horse already given a spot keeps it.
            if (spotType == SpotType.BenchSpot.ANY) {
                setSpotType(SpotType.BenchSpot.ROAD)
                worldZ = level.getDefaultZ()
            }
        }
    }

    /** The arena's "test_horse": a walk along route 0 without the cart. */
    override fun startTest() {
        runScript(createWalkScript(0, false))
    }

    /** Pulls the cart across the village, off screen on the side it faces away from. */
    fun createCartScript(withCart: Boolean): GoTargetScript {
        hasCart = withCart
        // 3 - direction swaps 1 and 2. Example: facing 1 asks for side 2, which is 1000 + 150 =
        // 1150, past the right edge of the viewport.
        return GoTargetScript(WalkTarget(getOffViewportWorldX(3 - direction), SpotType.BenchSpot.ROAD))
    }

    /** Walks route [route] (an index into [ROUTE_ENDS]). */
    fun createWalkScript(route: Int, withCart: Boolean): GoTargetScript {
        hasCart = withCart
        // The index wraps: route 9 with seven ends gives 9 % 7 = 2, which is x -600. route must
        // not be negative, since the remainder would be negative too.
        return GoTargetScript(WalkTarget(ROUTE_ENDS[route % ROUTE_ENDS.size], SpotType.BenchSpot.ROAD))
    }

    companion object {
        val ROUTE_ENDS = floatArrayOf(-1200f, 1200f, -600f, 600f, -300f, 300f, 0f)
    }
}
