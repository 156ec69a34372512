// Stand-in for the engine's 3-D vector (world x, y, z): a mutable float triple.
package geom

/** A 3-D vector backed by [values] (x, y, z). Writing into [values] changes the vector. */
class Vector3(x: Float, y: Float, z: Float) {
    @JvmField
    val values: FloatArray = floatArrayOf(x, y, z)

    /** All three components set to [v]. */
    constructor(v: Float) : this(v, v, v)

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

    var z: Float
        get() = values[2]
        set(value) {
            values[2] = value
        }

    // Other forms of the backing array that callers use.
    fun getValues(): FloatArray = values
    fun getData(): FloatArray = values
    @JvmName("componentsArray")
    fun getComponents(): FloatArray = values
    val components: FloatArray get() = values

    /** False when a component is NaN or infinite. */
    fun isValid(): Boolean = x.isFinite() && y.isFinite() && z.isFinite()

    override fun toString(): String = "Vector3($x, $y, $z)"
}
