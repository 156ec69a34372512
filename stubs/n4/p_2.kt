// Stand-in for the engine's obfuscated direction helper (n4.p_2.d = direction sign); forwards to util.MathUtil.
package n4
import util.MathUtil

object p_2 {
    fun d(direction: Int): Int = util.MathUtil.sign(direction)
}
