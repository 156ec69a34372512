/*
 * Counts remainingMs down by dt × 1000 each frame, with dt in seconds. E.g. 500 ms at dt 0.016
 * leaves 484 after one frame and ends on the 32nd. A wait of 0 or less ends in start, and
 * durationMs only feeds the label.
 */
package app.state

/** Waits [ms] milliseconds of queue time, then ends. */
open class WaitAction(ms: Long) : ScriptCommand() {
    private var remainingMs: Float = ms.toFloat()
    private var durationMs: Long = ms

    constructor(ms: Int) : this(ms.toLong())

    /** Sets the wait in seconds (createWaitCommand().setDuration(s)). */
    fun setDuration(seconds: Float) {
        // Called after start, this resets the countdown to the full new duration.
        durationMs = (seconds * 1000f).toLong()
        remainingMs = seconds * 1000f
    }

    override val type: String
        get() = "wait($durationMs ms)"

    override fun start() {
        if (remainingMs <= 0f) finish()
    }

    override fun update(dt: Float) {
        remainingMs -= dt * 1000f
        if (remainingMs <= 0f) finish()
    }
}
