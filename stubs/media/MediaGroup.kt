// Stand-in for the engine's media group: the sounds of one stage, paused and disposed together.
package media

import audio.SoundHandle

class MediaGroup(val stage: Any?) {
    private val sounds = ArrayList<SoundHandle>()
    var isPaused = false
        private set
    var isDisposed = false
        private set

    fun createSound(path: String): SoundHandle {
        val sound = SoundHandle(path)
        sound.isPaused = isPaused
        sounds.add(sound)
        return sound
    }

    fun setPaused(paused: Boolean) {
        isPaused = paused
        sounds.forEach { it.isPaused = paused }
    }

    fun dispose() {
        sounds.forEach { it.stop() }
        sounds.clear()
        isDisposed = true
    }
}
