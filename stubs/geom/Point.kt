// Stand-in for the engine's 2-D point (x, y or x, z): a small mutable float pair with vector arithmetic.
package geom

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A 2-D point backed by [values] (index 0 = x, index 1 = y or z). Writing into [values] moves the
 * point. Arithmetic returns new points, except [normalize], which works in place and returns this.
 */
class Point(x: Float, y: Float) {
    @JvmField
    val values: FloatArray = floatArrayOf(x, y)

    /** Both coordinates set to [v]. */
    constructor(v: Float) : this(v, v)

    constructor() : this(0f, 0f)

    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())

    constructor(other: Point) : this(other.values[0], other.values[1])

    var x: Float
        get() = values[0]
        set(value) {
            values[0] = value
        }

    var y: Float
        get() = values[1]
        set(value) {
            values[1] = value
        }

    // Other forms of the backing array that callers use.
    fun getValues(): FloatArray = values
    fun values(): FloatArray = values
    fun getData(): FloatArray = values
    fun getCoords(): FloatArray = values
    fun coords(): FloatArray = values
    fun toArray(): FloatArray = values
    fun offsets(): FloatArray = values
    val coordinates: FloatArray get() = values
    val v: FloatArray get() = values

    fun x(): Float = x
    fun y(): Float = y

    /** False when a coordinate is NaN or infinite. */
    fun isValid(): Boolean = x.isFinite() && y.isFinite()

    fun subtract(p: Point): Point = Point(x - p.x, y - p.y)
    fun sub(p: Point): Point = subtract(p)
    operator fun minus(p: Point): Point = subtract(p)

    operator fun plus(p: Point): Point = Point(x + p.x, y + p.y)
    fun add(p: Point): Point = plus(p)
    fun shiftedBy(p: Point): Point = plus(p)

    fun scale(f: Float): Point = Point(x * f, y * f)
    operator fun times(f: Float): Point = scale(f)
    fun scaled(f: Float): Point = scale(f)

    operator fun div(f: Float): Point = Point(x / f, y / f)

    fun length(): Float = sqrt(x * x + y * y)

    /** Scales this point to length 1 in place; a zero point stays zero. */
    fun normalize(): Point {
        val len = length()
        if (len > 0f) {
            values[0] = x / len
            values[1] = y / len
        }
        return this
    }

    /** A copy rotated counter-clockwise by [degrees] about the origin. */
    fun rotated(degrees: Float): Point {
        val r = Math.toRadians(degrees.toDouble())
        val c = cos(r).toFloat()
        val s = sin(r).toFloat()
        return Point(x * c - y * s, x * s + y * c)
    }

    override fun toString(): String = "Point($x, $y)"
}
