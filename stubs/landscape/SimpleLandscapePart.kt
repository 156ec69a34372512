// Stand-in for the engine's simple landscape part: a flat layer with a colour at a distance.
package landscape

open class SimpleLandscapePart(name: String, val color: Number) : LandscapePart(name) {
    var distance: Number = 0
        private set

    fun setDistance(value: Number) {
        distance = value
    }
}
