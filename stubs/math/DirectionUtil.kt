// Stand-in for the engine's direction helper as Java calls it (static sign); forwards to util.MathUtil.
package math

object DirectionUtil {
    @JvmStatic
    fun sign(direction: Int): Int = util.MathUtil.sign(direction)
}
