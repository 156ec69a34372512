// Stand-in for the engine's crash reporter: keys and values kept for the next crash report.
package log

object Log {
    val values = LinkedHashMap<String, Any?>()

    fun putString(key: String, value: String?) {
        values[key] = value
    }

    fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    fun putInt(key: String, value: Int) {
        values[key] = value
    }
}
