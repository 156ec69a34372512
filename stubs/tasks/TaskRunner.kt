// Stand-in for the engine's random task runner: weighted choice among actions and uniform picks.
package tasks

import geom.Range
import kotlin.random.Random

object TaskRunner {
    /**
     * Runs exactly one of [options], chosen with probability proportional to its weight. The
     * weights are relative: (0.5, 0.1, 0.1) runs the first five times as often as each other one.
     */
    fun run(vararg options: Pair<Float, () -> Unit>) {
        if (options.isEmpty()) return
        options[weightedIndex(options.map { it.first })].second()
    }

    fun runTracks(vararg options: Pair<Float, () -> Unit>) = run(*options)
    fun runParallel(vararg options: Pair<Float, () -> Unit>) = run(*options)

    /**
     * One element chosen uniformly. An empty array gives null (typed as T, so callers that may
     * pass an empty array test the result with ?.).
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> pickRandom(items: Array<out T>): T = items.randomOrNull() as T

    @Suppress("UNCHECKED_CAST")
    fun <T> pickRandom(items: Collection<T>): T = items.randomOrNull() as T

    fun <T> pick(items: Array<out T>): T = pickRandom(items)
    fun <T> pick(items: Collection<T>): T = pickRandom(items)
    fun <T> pickOne(items: Array<out T>): T = pickRandom(items)
    fun <T> pickOne(items: Collection<T>): T = pickRandom(items)
    fun <T> pickAny(items: Array<out T>): T = pickRandom(items)
    fun <T> pickAny(items: Collection<T>): T = pickRandom(items)
    fun <T> randomItem(items: Array<out T>): T = pickRandom(items)
    fun <T> randomItem(items: Collection<T>): T = pickRandom(items)

    /** A uniform value in [range.min, range.max]. */
    fun pickInRange(range: Range): Float =
        if (range.max <= range.min) range.min else range.min + Random.nextFloat() * (range.max - range.min)

    /** Index drawn with probability weights[i] / sum; non-positive weights are never drawn. */
    fun weightedIndex(weights: List<Float>): Int {
        val total = weights.sumOf { maxOf(it, 0f).toDouble() }
        if (total <= 0.0) return Random.nextInt(weights.size)
        var r = Random.nextDouble() * total
        for (i in weights.indices) {
            r -= maxOf(weights[i], 0f)
            if (r < 0.0) return i
        }
        return weights.indexOfLast { it > 0f }
    }
}
