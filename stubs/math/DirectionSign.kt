// Stand-in for the engine's top-level direction sign; forwards to util.MathUtil.sign.
package math
import util.MathUtil

fun directionSign(direction: Int): Int = util.MathUtil.sign(direction)
