/*
 * Static landscape part named hill1 at the given distance, which init sets again.
 */
package village

import landscape.SimpleLandscapePart

/** The nearest hill, with the village road at its foot; it sways no tree and stays in place. */
class FirstHill(distance: Float) : SimpleLandscapePart("hill1", distance) {
    init {
        setDistance(distance)
        isStatic = true
    }
}
