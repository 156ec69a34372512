/*
 * Finishes as soon as the sound is handed over, not when it ends. A delay above 0 goes through
 * playSoundLater; 0 or less plays at once through loadSound. volume defaults to 1.
 */
package app.state

/** Plays the sound at [path] through the script's sound player, after an optional delay in ms. */
class SoundCommand(private val path: String) : ScriptCommand() {
    private var delayMs = 0L
    private var volume = 1f

    fun setDelay(ms: Long) {
        delayMs = ms
    }

    fun setVolume(v: Float) {
        volume = v
    }

    override val type: String
        get() = "sound($path)"

    override fun start() {
        val player = getScript().getSoundPlayer()
        if (delayMs > 0L) player.playSoundLater(delayMs, path, false, volume) else player.loadSound(path, false, volume)
        finish()
    }
}
