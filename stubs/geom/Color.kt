// Stand-in for the engine's RGBA colour of a trace point (components 0..1).
package geom

class Color(val r: Float, val g: Float, val b: Float, val a: Float) {
    val values: FloatArray get() = floatArrayOf(r, g, b, a)
}
