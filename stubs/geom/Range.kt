// Stand-in for the engine's float interval [min, max]; both ends can be moved.
package geom

class Range(var min: Float, var max: Float) {
    val center: Float get() = (min + max) / 2f
}
