// Stand-in for the engine's landscape info: per-landscape stored values (timestamps, flags) and the manifest.
package landscape

import rs.core.event.Signal
import time.Clock
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.ui.LandscapeAction

class LandscapeInfo {
    val onChange = Signal<LandscapeInfoDelta>()
    private val timestamps = HashMap<String, Long>()
    private val flags = HashMap<String, Boolean>()
    private val manifest = Manifest()

    /** 0 when never set. */
    fun getTimestamp(key: String): Long = timestamps[key] ?: 0L

    /** Stores the current GMT time under key. */
    fun setGmtTimestamp(key: String) {
        timestamps[key] = Clock.now()
        onChange.dispatch(LandscapeInfoDelta(key))
    }

    fun resetTimestamp(key: String) {
        timestamps.remove(key)
        onChange.dispatch(LandscapeInfoDelta(key))
    }

    fun getBoolean(key: String): Boolean = flags[key] ?: false

    fun setBoolean(key: String, value: Boolean) {
        flags[key] = value
        onChange.dispatch(LandscapeInfoDelta(key))
    }

    fun getManifest(): Manifest = manifest

    class Manifest {
        var actions: MutableList<LandscapeAction>? = ArrayList()
    }
}
