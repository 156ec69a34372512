// Stand-in for the engine's direction helper as Java calls it (static sign); forwards to util.MathUtil.
package math
import util.MathUtil

object DirectionUtil {
    @JvmStatic
    fun sign(direction: Int): Int = util.MathUtil.sign(direction)
}
