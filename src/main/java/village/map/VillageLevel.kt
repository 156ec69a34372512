/*
 * Describes one village level as a place id, its depth order and the spot whose z is the level's
 * default depth.
 */
package village.map

import level.Level
import spot.SpotType

/**
 * A level of the village map: its place id, its depth order (layer 0 is the front road) and the
 * spot that gives its default depth.
 */
class VillageLevel(id: SpotType.BenchSpot, val layer: Int, val spot: SpotType) : Level(id) {
    typealias Id = SpotType.BenchSpot

    /**
     * Read from the spot each time, so it follows later changes to that spot.
     */
    fun getDefaultZ(): Float = spot.getZ()

    override fun toString(): String = "VillageLevel(${id.value}, layer=$layer)"
}
