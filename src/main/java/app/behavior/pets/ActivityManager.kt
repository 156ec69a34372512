/*
 * Tracks the village's offered activity names in offer order, plus a current name and a busy flag;
 * the three are set separately, so callers keep them consistent.
 */
package app.behavior.pets

/**
 * The village's open activities in the order they were offered; the current one is the one a pet
 * has taken up (its part is running there). Busy while an interaction started from it is running.
 */
class ActivityManager {
    /**
     * A LinkedHashSet, so adding a name twice keeps one entry at its first position.
     */
    private val names = LinkedHashSet<String>()
    private var busy = false

    fun hasActivity(name: String): Boolean = name in names

    fun addActivity(name: String) {
        names.add(name)
    }

    fun removeActivity(name: String) {
        names.remove(name)
    }

    private var current: String? = null

    fun getCurrentActivity(): String? = current

    fun setCurrentActivity(name: String?) {
        current = name
    }

    fun isBusy(): Boolean = busy

    fun setBusy(value: Boolean) {
        busy = value
    }
}
