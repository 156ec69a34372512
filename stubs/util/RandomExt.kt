// Stand-in for the engine's random extension: an int between two bounds, both inclusive.
package util

import kotlin.random.Random

fun Random.nextIntBetween(from: Int, to: Int): Int = nextInt(from, to + 1)
