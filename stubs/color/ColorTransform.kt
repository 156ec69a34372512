// Stand-in for the engine's colour transforms: 8 floats, multipliers r, g, b, a then offsets r, g, b, a.
package color

import math.RgbaColor

object ColorTransform {
    /** Identity colours with alpha multiplier [alpha] (0 hides the slot, 1 shows it unchanged). */
    fun create(alpha: Float): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

    fun copy(transform: FloatArray): FloatArray = transform.copyOf()

    /** A new transform whose output is the old output times [color] (multipliers and offsets). */
    fun multiply(transform: FloatArray, color: RgbaColor): FloatArray {
        val out = transform.copyOf()
        for (i in 0 until 4) {
            out[i] *= color.values[i]
            out[i + 4] *= color.values[i]
        }
        return out
    }

    /**
     * Tints [transform] in place toward the RGB colour [color] (0xRRGGBB) by [amount] (0 = none,
     * 1 = full multiply by the colour). Alpha is kept.
     */
    fun tint(transform: FloatArray, color: Int, amount: Float): FloatArray {
        val rgb = floatArrayOf(
            ((color shr 16) and 0xFF) / 255f,
            ((color shr 8) and 0xFF) / 255f,
            (color and 0xFF) / 255f,
        )
        for (i in 0 until 3) {
            transform[i] *= 1f + (rgb[i] - 1f) * amount
        }
        return transform
    }
}
