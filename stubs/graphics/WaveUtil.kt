// Stand-in for the engine's wave helpers (periodic values over time in seconds).
package graphics

import kotlin.math.PI
import kotlin.math.cos

object WaveUtil {
    /**
     * A smooth pulse at [perMinute] beats per minute: 1 at each beat, dipping by [depth] half-way
     * between beats. pulse(t, 60f, 0.5f) swings between 0.5 and 1 once a second.
     */
    fun pulse(timeSec: Float, perMinute: Float, depth: Float): Float {
        val phase = 2.0 * PI * timeSec * perMinute / 60.0
        return 1f - depth * (0.5f - 0.5f * cos(phase).toFloat())
    }
}
