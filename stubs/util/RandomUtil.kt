// Stand-in for the engine's random helpers: a long between two bounds, both inclusive.
package util

import kotlin.random.Random

object RandomUtil {
    fun randomBetween(from: Long, to: Long): Long = Random.nextLong(from, to + 1)
}
