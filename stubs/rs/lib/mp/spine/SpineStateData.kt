// Stand-in for the engine's spine runtime: what is known of a skeleton's animations (names, lengths, keyed events).
package rs.lib.mp.spine

class SpineStateData {
    /** Animation names with a known length (from the skeleton's placeholder file). */
    val animations = LinkedHashSet<String>()
    /** The skeleton whose placeholder file was read; null when it has none. */
    var skeletonName: String? = null
    internal val reported = HashSet<String>()
    private val durations = HashMap<String, Float>()
    private val events = HashMap<String, MutableList<Pair<Float, String>>>()
    var defaultMix = 0f

    /** Every name counts as present: the placeholder files list only what the scripts play (see [SkeletonPlaceholder]). */
    fun hasAnimation(name: String): Boolean = true

    fun isKnown(name: String): Boolean = name in animations

    fun setDuration(name: String, seconds: Float) {
        animations.add(name)
        durations[name] = seconds
    }

    /** The given length (1 s when unknown), at least up to the last keyed event. */
    fun durationOf(name: String): Float {
        val lastEvent = events[name]?.maxOfOrNull { it.first } ?: 0f
        return maxOf(durations[name] ?: DEFAULT_DURATION, lastEvent)
    }

    /** Keys an event on an animation at a frame (30 frames a second). */
    fun addEvent(animation: String, frame: Int, eventName: String) {
        events.getOrPut(animation) { ArrayList() }.add(frame / FPS to eventName)
    }

    /** Keys an event on an animation at [seconds] into it. */
    fun addEventAt(animation: String, seconds: Float, eventName: String) {
        events.getOrPut(animation) { ArrayList() }.add(seconds to eventName)
    }

    fun eventsOf(name: String): List<Pair<Float, String>> = events[name] ?: emptyList()

    companion object {
        const val DEFAULT_DURATION = 1f
        const val FPS = 30f
    }
}
