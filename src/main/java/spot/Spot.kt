package spot

/**
 * The place object under its other name; `Spot.Type` and `Spot.SpotType` are the place id.
 */
abstract class Spot : ch.SpotType() {
    typealias Type = spot.SpotType.BenchSpot
    typealias SpotType = spot.SpotType.BenchSpot

    fun posZ(): Float = getZ()
}
