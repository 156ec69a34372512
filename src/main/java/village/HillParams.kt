/*
 * Fixed hill distances, each double the one before, from 400 to 6400.
 */
package village

/** Distances of the hills behind the village, nearest first; each also keys the hill's colour. */
object HillParams {
    private val distances = listOf(400f, 800f, 1600f, 3200f, 6400f)

    fun getDistances(): List<Float> = distances
}
