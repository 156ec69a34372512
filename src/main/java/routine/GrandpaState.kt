/*
 * Derives grandpa's state over the day. Morning and heat come from the clock hour passed to the
 * constructor, and tiredness, joy and energy come from update and addJoy. Passing the clock in as
 * a function lets a caller supply a fixed hour.
 */
package routine

import time.Clock

/**
 * The grandpa's condition over the day: morning stiffness, heat, tiredness that grows while he is
 * active, and joy from pleasant scenes.
 */
class GrandpaState(private val clockHour: () -> Int = { Clock.hourOf(Clock.now()) }) {
    private var tiredness = 0f
    private var joy = 0f
    private var energy = 1f

    /** Hour of the day (0..23) on the village clock. */
    private fun hour(): Int = clockHour()

    /** Before 11 o'clock the grandpa still stretches and starts slowly. */
    fun isMorning(): Boolean = hour() in 5..10
    // These four answer exactly as isMorning does.
    fun isReady(): Boolean = isMorning()
    fun isActive(): Boolean = isMorning()
    fun needsStretch(): Boolean = isMorning()
    fun isStiff(): Boolean = isMorning()

    /** The hot hours of the afternoon. */
    fun isHot(): Boolean = hour() in 12..16

    fun getTiredness(): Float = tiredness
    fun getEnergy(): Float = energy

    fun addJoy(amount: Float) {
        // Example: joy 0.8 plus 0.5 clamps to 1, and energy rises by 0.25, also capped at 1.
        joy = (joy + amount).coerceIn(0f, 1f)
        energy = (energy + amount * 0.5f).coerceIn(0f, 1f)
    }

    /** Tiredness grows by 1 per hour of activity, joy fades by 1 per hour. */
    fun update(dt: Float) {
        tiredness = (tiredness + dt / 3600f).coerceAtMost(1f)
        joy = (joy - dt / 3600f).coerceAtLeast(0f)
        // Energy is recomputed from scratch here, so a raise from addJoy lasts only until the next
        // update. Example: 1800 seconds from a fresh state give tiredness 0.5, joy 0 and energy
        // 0.5.
        energy = (1f - tiredness + joy * 0.5f).coerceIn(0f, 1f)
    }
}
