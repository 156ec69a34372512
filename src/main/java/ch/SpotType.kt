package ch

/**
 * A named place in the village seen only by its depth; spot.SpotType is the one concrete kind.
 * Holds the other name `ch.SpotType.BenchSpot` of the place id.
 */
abstract class SpotType {
    typealias BenchSpot = spot.SpotType.BenchSpot

    abstract fun getZ(): Float
}
