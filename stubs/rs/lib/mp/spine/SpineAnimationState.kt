// Stand-in for the engine's spine runtime: a skeleton's animation tracks, advanced in time.
package rs.lib.mp.spine

import rs.core.p

/**
 * Each track plays one entry; entries added with [addAnimation] wait behind it and start when it
 * completes (after their delay). A non-looping entry holds its last frame until replaced.
 */
class SpineAnimationState(val data: SpineStateData) {
    private val tracks = HashMap<Int, SpineTrackEntry>()
    private val waitedMs = HashMap<Int, Float>()

    fun getCurrent(track: Int): SpineTrackEntry? = tracks[track]

    fun hasAnimation(name: String): Boolean = data.hasAnimation(name)

    /** Length of one play of the animation, in seconds. */
    fun getAnimationDuration(name: String): Float = data.durationOf(name)

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        SkeletonPlaceholder.reportMissing(data, name)
        val entry = SpineTrackEntry(this, track, name, loop)
        entry.mixDuration = data.defaultMix
        replace(track, entry)
        return entry
    }

    fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float = 0f): SpineTrackEntry {
        SkeletonPlaceholder.reportMissing(data, name)
        var last = tracks[track] ?: return setAnimation(track, name, loop)
        while (true) last = last.next ?: break
        val entry = SpineTrackEntry(this, track, name, loop, delay)
        entry.mixDuration = data.defaultMix
        last.next = entry
        return entry
    }

    fun clearTrack(track: Int) {
        tracks.remove(track)?.let { end(it) }
    }

    fun clearTracks() {
        tracks.keys.toList().forEach { clearTrack(it) }
    }

    /** Advances every track by dt seconds. */
    fun update(dt: Float) {
        for (track in tracks.keys.sorted()) {
            val entry = tracks[track] ?: continue
            entry.update(dt)
            val next = entry.next ?: continue
            if (tracks[track] != entry || !entry.isComplete()) continue
            val waited = (waitedMs[track] ?: 0f) + dt
            waitedMs[track] = waited
            if (waited >= next.delay) replace(track, next)
        }
    }

    internal fun remove(entry: SpineTrackEntry) {
        if (tracks[entry.trackIndex] == entry) clearTrack(entry.trackIndex)
    }

    private fun replace(track: Int, entry: SpineTrackEntry) {
        val old = tracks[track]
        waitedMs.remove(track)
        tracks[track] = entry
        if (old != null) {
            old.fire(SpineTrackEntry.INTERRUPT)
            end(old)
        }
        entry.fire(SpineTrackEntry.START)
        if (data.skeletonName != null) p("spine ${data.skeletonName}: track $track plays \"${entry.animationName}\"")
    }

    private fun end(entry: SpineTrackEntry) {
        entry.fire(SpineTrackEntry.END)
        entry.fire(SpineTrackEntry.DISPOSE)
    }
}
