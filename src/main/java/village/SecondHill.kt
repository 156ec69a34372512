/*
 * Static landscape part named hill2 at the given distance.
 */
package village

import landscape.SimpleLandscapePart

/** The second hill, behind the first one. */
class SecondHill(distance: Float) : SimpleLandscapePart("hill2", distance) {
    init {
        setDistance(distance)
        isStatic = true
    }
}
