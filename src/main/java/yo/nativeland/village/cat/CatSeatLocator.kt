/*
 * Computes where the cat sits beside the grandpa while he fishes, from his position and facing.
 */
package yo.nativeland.village.cat

import app.behavior.pets.FishingBehavior
import geom.Point

/**
 * Where the cat sits while the grandpa fishes: beside him, on the side he turns his back to, so it
 * can steal from the catch.
 */
class CatSeatLocator(private val script: FishingBehavior) {
    fun findSeat(script: FishingBehavior = this.script): Point {
        val grandpa = script.getVillageArena().grandpa
        // Direction 1 puts the seat to the right (+x); any other value puts it to the left.
        val side = if (grandpa.direction == 1) 1f else -1f
        // E.g. grandpa at x 300, z 700 facing 1: the seat is at (420, 710), slightly behind him in
        // depth.
        return Point(grandpa.worldX + side * SEAT_DISTANCE, grandpa.worldZ + SEAT_DEPTH)
    }

    companion object {
        const val SEAT_DISTANCE = 120f
        const val SEAT_DEPTH = 10f
    }
}
