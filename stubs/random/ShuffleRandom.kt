// Stand-in for the engine's repeat-avoiding random: indexes that skip the last few results.
package random

import kotlin.random.Random

/** Draws indexes that avoid the last [memory] results whenever the bound leaves another choice. */
class ShuffleRandom(private val memory: Int) {
    private val recent = ArrayDeque<Int>()

    fun nextIndex(bound: Int): Int {
        val fresh = (0 until bound).filter { it !in recent }
        val i = if (fresh.isNotEmpty()) fresh.random() else Random.nextInt(bound)
        recent.addLast(i)
        while (recent.size > memory) recent.removeFirst()
        return i
    }
}
