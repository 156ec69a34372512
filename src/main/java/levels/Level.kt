/*
 * An object that only carries the alias Level.LevelId for BenchSpot.
 */
package levels

object Level {
    typealias LevelId = spot.SpotType.BenchSpot
}
