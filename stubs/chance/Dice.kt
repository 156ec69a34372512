// Stand-in for the engine's die: rolls that avoid repeating the last few results.
package chance

import random.ShuffleRandom

/** A die that does not repeat any of its last [memory] rolls while other faces are left. */
class Dice(memory: Int) {
    private val random = ShuffleRandom(memory)

    /** A face in 0 until [sides]. */
    fun roll(sides: Int): Int = random.nextIndex(sides)
}
