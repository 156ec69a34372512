// Stand-in for the engine's RGBA colour (components 0..1) used for tints and light.
package math

class RgbaColor(r: Float, g: Float, b: Float, a: Float) {
    /** r, g, b, a. */
    val values: FloatArray = floatArrayOf(r, g, b, a)
}
