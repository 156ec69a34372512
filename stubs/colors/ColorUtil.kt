// Stand-in for the app platform's colour helpers.
package colors

object ColorUtil {
    /** An opaque ARGB int from a 0xRRGGBB colour. */
    fun toArgb(rgb: Int): Int = (0xFF shl 24) or (rgb and 0xFFFFFF)
}
