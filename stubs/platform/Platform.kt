// Stand-in for the engine's global mode flags (test, demo, debug, time scale, low-end device).
package platform

import rs.core.event.Signal

object Platform {
    var isTestMode = false
    var isDemo = false
    var isDebug = false
    var isLowEnd = false
    var timeScale = 1.0f

    /** When set, scripts run whatever the mode. */
    val pauseSwitch = ObservableFlag(false)

    /** When set, the arena disposes its actors and does not start new ones. */
    val ignoreActors = ObservableFlag(false)
}

/** A Boolean value that tells its listeners when it changes. */
class ObservableFlag(initial: Boolean) {
    private val onChange = Signal<Boolean>()

    var value: Boolean = initial
        set(v) {
            if (field == v) return
            field = v
            onChange.dispatch(v)
        }

    fun addListener(listener: (Boolean) -> Unit) = onChange.add(listener)

    fun removeListener(listener: (Boolean) -> Unit) = onChange.remove(listener)
}
