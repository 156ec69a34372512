// Stand-in for the engine's spine runtime: one animation playing on one track, advanced in time.
package rs.lib.mp.spine

/** Listener arguments: the state, the event type (SpineTrackEntry.START ... EVENT), the entry, the event name ("" unless EVENT). */
typealias SpineListener = (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit

class SpineTrackEntry internal constructor(
    val state: SpineAnimationState,
    val trackIndex: Int,
    val animationName: String,
    var loop: Boolean,
    /** Seconds this entry waits after the previous one completes (queued entries only). */
    val delay: Float = 0f
) {
    /** Seconds played, growing past the duration while looping. */
    var trackTime = 0f
    val trackDuration: Float
        get() = state.data.durationOf(animationName)
    var alpha = 1f
    var timeScale = 1f
    var mixDuration = 0f
    /** The clip is sampled backwards: the pose shown is the one at duration - time. */
    var reverse = false
    /** The clip is laid over the lower tracks instead of replacing them. */
    var additive = false
    var listener: SpineListener? = null
    internal var next: SpineTrackEntry? = null
    private var completed = false
    private val completeCallbacks = ArrayList<() -> Unit>()

    @JvmName("trackTimeFn")
    fun getTrackTime(): Float = trackTime

    @JvmName("trackTimeSetFn")
    fun setTrackTime(value: Float) {
        trackTime = value
    }

    @JvmName("trackDurationFn")
    fun getTrackDuration(): Float = trackDuration

    @JvmName("alphaSetFn")
    fun setAlpha(value: Float) {
        alpha = value
    }

    @JvmName("timeScaleSetFn")
    fun setTimeScale(value: Float) {
        timeScale = value
    }

    @JvmName("listenerSetFn")
    fun setListener(value: SpineListener?) {
        listener = value
    }

    @JvmName("animationNameFn")
    fun getAnimationName(): String? = animationName

    fun removeListener() {
        listener = null
    }

    /** Time into the clip whose pose is shown (backwards when [reverse]). */
    fun getAnimationTime(): Float {
        val duration = trackDuration
        if (duration <= 0f) return 0f
        val t = if (loop) trackTime % duration else minOf(trackTime, duration)
        return if (reverse) duration - t else t
    }

    /** True once the animation has played to its end at least once. */
    fun isComplete(): Boolean = completed || !isStopped && trackTime >= trackDuration

    /** Runs fn once, when the animation next reaches its end. */
    fun runOnComplete(fn: () -> Unit) {
        completeCallbacks.add(fn)
    }

    /** Stopped: stays on its track, frozen on its pose; only [setTrackTime] moves it. */
    var isStopped = false
        private set

    /** Freezes this entry where it is (it keeps its track; set the pose with [setTrackTime]). */
    fun stop() {
        isStopped = true
    }

    internal fun fire(type: Int, eventName: String = "") {
        listener?.invoke(state, type, this, eventName)
    }

    /** Advances by dt seconds: fires the keyed events passed, then COMPLETE at each end reached. */
    internal fun update(dt: Float) {
        if (isStopped) return
        val old = trackTime
        trackTime += dt * timeScale
        val duration = trackDuration
        if (duration <= 0f) {
            complete()
            return
        }
        val firstCycle = (old / duration).toInt()
        val lastCycle = (trackTime / duration).toInt()
        for (cycle in firstCycle..lastCycle) {
            if (!loop && cycle > 0) break
            for ((time, name) in state.data.eventsOf(animationName)) {
                val at = cycle * duration + time
                if (at > old && at <= trackTime) fire(EVENT, name)
            }
            val end = (cycle + 1) * duration
            if (end > old && end <= trackTime && (loop || cycle == 0)) complete()
        }
    }

    private fun complete() {
        completed = true
        fire(COMPLETE)
        val callbacks = completeCallbacks.toList()
        completeCallbacks.clear()
        callbacks.forEach { it() }
    }

    companion object {
        const val START = 0
        const val INTERRUPT = 1
        const val END = 2
        const val COMPLETE = 3
        const val DISPOSE = 4
        const val EVENT = 5
    }
}
