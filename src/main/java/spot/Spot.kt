/*
 * Abstract place known only by its depth; posZ simply forwards to the subclass's getZ.
 */
package spot

/**
 * A named place in the village seen only by its depth; `Spot.Type` and `Spot.SpotType` are the place id.
 */
abstract class Spot {
    typealias Type = spot.SpotType.BenchSpot
    typealias SpotType = spot.SpotType.BenchSpot

    abstract fun getZ(): Float

    fun posZ(): Float = getZ()
}
