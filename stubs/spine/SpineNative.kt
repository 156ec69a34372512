// Stand-in for the native spine runtime: spine managers created per engine and destroyed at the end.
package spine

object SpineNative {
    val runtime = Runtime()

    class Runtime {
        val api = Api()

        /** True while the manager exists. */
        fun checkConsistency(managerId: Long): Boolean = managerId in api.managers
    }

    class Api {
        internal val managers = HashMap<Long, String>()
        private var nextId = 1L

        fun createSpineManager(name: String): Long {
            val id = nextId++
            managers[id] = name
            return id
        }

        fun destroySpineManager(managerId: Long) {
            managers.remove(managerId)
        }
    }
}
