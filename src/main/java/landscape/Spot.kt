/*
 * Exposes five BenchSpot values as static fields through @JvmField, so Java code reads them
 * without getter calls.
 */
package landscape

import spot.SpotType.BenchSpot

/**
 * The place ids under the name Java callers use (`Spot.SpotType.ROAD`).
 */
object Spot {
    object SpotType {
        @JvmField val ROAD = BenchSpot.ROAD
        @JvmField val TREE = BenchSpot.TREE
        @JvmField val BENCH = BenchSpot.BENCH
        @JvmField val BACKYARD = BenchSpot.BACKYARD
        @JvmField val ANY = BenchSpot.ANY
    }
}
