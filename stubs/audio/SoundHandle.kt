// Stand-in for the engine's sound handle: what to play (path, name) and how (loops, pan, volume), and whether it plays.
package audio

import rs.core.p

class SoundHandle(val path: String) {
    var soundName: String? = null
        private set
    /** -1 loops for ever, 0 plays once. */
    var loops = 0
        private set
    var panning = 0f
        private set
    var gain = 1f
        private set
    var isPlaying = false
        private set
    var isPaused = false

    fun setName(name: String?) {
        soundName = name
    }

    fun setLoopCount(count: Int) {
        loops = count
    }

    fun setPan(pan: Float) {
        panning = pan
    }

    fun setVolume(volume: Float) {
        gain = volume
    }

    fun play() {
        isPlaying = true
        p("sound: $path")
    }

    fun stop() {
        isPlaying = false
    }
}
