/*
 * Holds a level's place id and its links: up and down to the neighbour levels, and the portal walk
 * to each. All four links stay null until assigned.
 */
package level

import geom.Point

/**
 * One depth level of the village. Animals change level only through the portal to the level
 * above or below; `Level.Id` is the place id.
 */
abstract class Level(val id: spot.SpotType.BenchSpot) {
    typealias Id = spot.SpotType.BenchSpot

    var up: Level? = null
    var down: Level? = null
    var upPortal: Portal? = null
    var downPortal: Portal? = null

    /**
     * A walk from start (on this level) to end (on the neighbour level).
     */
    class Portal(val start: Point, val end: Point)
}
