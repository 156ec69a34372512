package app.behavior.pets

/**
 * The village's open activities in the order they were offered; the oldest one is current.
 * Busy while an interaction started from the current activity is running.
 */
class ActivityManager {
    private val names = LinkedHashSet<String>()
    private var busy = false

    fun hasActivity(name: String): Boolean = name in names

    fun addActivity(name: String) {
        names.add(name)
    }

    fun removeActivity(name: String) {
        names.remove(name)
    }

    fun getCurrentActivity(): String? = names.firstOrNull()

    fun isBusy(): Boolean = busy

    fun setBusy(value: Boolean) {
        busy = value
    }
}
