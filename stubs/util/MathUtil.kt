// Stand-in for the engine's math helpers: facing directions and small easing functions.
package util

import geom.Point
import kotlin.math.PI
import kotlin.math.sin

/**
 * Directions are ints: 1 = facing left (-x), 2 = facing right (+x), 3 = up, 4 = down, 0 = none
 * (WalkTarget.resolve: "2 when it is left of x"; isAheadOf multiplies by sign).
 */
object MathUtil {
    const val LEFT = 1
    const val RIGHT = 2
    const val UP = 3
    const val DOWN = 4

    /** Left and right swap, up and down swap; 0 stays 0. */
    @JvmStatic
    fun opposite(direction: Int): Int = when (direction) {
        LEFT -> RIGHT
        RIGHT -> LEFT
        UP -> DOWN
        DOWN -> UP
        else -> direction
    }

    fun flip(direction: Int): Int = opposite(direction)
    fun flipDirection(direction: Int): Int = opposite(direction)
    fun reverse(direction: Int): Int = opposite(direction)

    /** +1 facing right, -1 facing left, 0 otherwise (vertical or none). */
    @JvmStatic
    fun sign(direction: Int): Int = when (direction) {
        RIGHT -> 1
        LEFT -> -1
        else -> 0
    }

    fun directionSign(direction: Int): Int = sign(direction)

    /** The facing for an x sign: positive gives 2 (right), negative 1 (left), 0 gives 0. */
    fun directionForSign(sign: Int): Int = when {
        sign > 0 -> RIGHT
        sign < 0 -> LEFT
        else -> 0
    }

    /**
     * 1-based index into a target's side offsets [left side, right side]: an actor facing right
     * stands on the left side (1), one facing left on the right side (2).
     */
    fun directionIndex(direction: Int): Int = if (direction == LEFT) 2 else 1

    fun directionName(direction: Int): String = when (direction) {
        LEFT -> "left"
        RIGHT -> "right"
        UP -> "up"
        DOWN -> "down"
        else -> "none"
    }

    fun isVertical(direction: Int): Boolean = direction == UP || direction == DOWN

    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    /** Hermite step: 0 at edge0, 1 at edge1 (edges may be given in falling order). */
    fun smoothStep(x: Float, edge0: Float, edge1: Float): Float {
        if (edge0 == edge1) return if (x < edge0) 0f else 1f
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /** Linear interpolation from [from] (t = 0) to [to] (t = 1). */
    fun interpolate(t: Float, from: Float, to: Float): Float = from + (to - from) * t

    /** 1 at [start], falling linearly to 0 at [end]; clamped outside. */
    fun fade(x: Float, end: Float, start: Float): Float {
        if (end == start) return if (x < start) 1f else 0f
        return (1f - (x - start) / (end - start)).coerceIn(0f, 1f)
    }

    /** A half-sine hump: 0 outside [start, end], 1 at the middle. */
    fun bump(start: Float, end: Float, x: Float): Float {
        if (x <= start || x >= end) return 0f
        return sin(PI * (x - start) / (end - start)).toFloat()
    }

    /** The straight line through [p0] and [p1] (x to y), held flat beyond both ends. */
    fun curve(p0: Point, p1: Point): (Float) -> Float = { x ->
        if (p1.x == p0.x) p1.y
        else p0.y + (p1.y - p0.y) * ((x - p0.x) / (p1.x - p0.x)).coerceIn(0f, 1f)
    }

    fun exp(x: Double): Double = kotlin.math.exp(x)
}
