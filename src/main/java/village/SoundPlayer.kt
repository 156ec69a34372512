/*
 * Creates sounds through the script's sound manager and plays them placed by the hero's position.
 * playSound() pans and sets volume, sets the loop count and then plays, and the path-taking
 * loaders create a sound and pass it there. The delayed variants post to the current thread's
 * queue, which must exist when they are called.
 */
package village

import spine.SpineActor
import rs.core.thread.Threads
import util.MathUtil
import geom.Point
import audio.SoundHandle
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class SoundPlayer(private val script: LandscapeScript) {
    private val hero: SpineActor
        get() = script.getSpineActor()

    fun loadSound(path: String, loop: Boolean = false, volume: Float = 1f): SoundHandle {
        val sound = script.getWorldContext().getSoundManager().createSound(path)
        playSound(sound, loop, volume)
        return sound
    }

    fun playSound(sound: SoundHandle, loop: Boolean = false, volume: Float = 1f) {
        applyPanning(sound, volume)
        sound.setLoopCount(if (loop) -1 else 0)
        sound.play()
    }

    fun playSoundLater(delay: Long, path: String, loop: Boolean, volume: Float) {
        // Fails at once if there is no current thread; the sound is created only when the delay
        // has run.
        checkNotNull(Threads.getCurrent()).postDelayed({ loadSound(path, loop, volume) }, delay)
    }

    fun playSoundAt(delay: Long, sound: SoundHandle, loop: Boolean = false) {
        // Panning is computed when the delay ends, from where the hero is then.
        checkNotNull(Threads.getCurrent()).postDelayed({ playSound(sound, loop) }, delay)
    }

    fun loadVillageSound(name: String, loop: Boolean = false, volume: Float = 1f): SoundHandle {
        // The manager gets the path prefixed with "village/", while the sound's name stays the
        // bare name.
        val sound = script.getWorldContext().getSoundManager().createSound("village/$name")
        sound.setName(name)
        playSound(sound, loop, volume)
        return sound
    }

    fun playVillageSoundLater(delay: Long, name: String, loop: Boolean = false) {
        checkNotNull(Threads.getCurrent()).postDelayed({ loadVillageSound(name, loop) }, delay)
    }

    // Pans by the hero's screen position and fades with depth and distance from the screen centre.
    fun applyPanning(sound: SoundHandle, volume: Float = 1f) {
        val p = script.getPixiContainer().localToGlobal(Point(hero.getScreenX(), hero.getScreenY()))
        // Maps the global x from 0..renderer width to -1..1: the left edge gives -1, the centre 0
        // and the right edge 1.
        var pan = p.getValues()[0] / script.getLandscapeView().getRenderer().getWidth() * 2f - 1f
        // At the centre with volume 1 this is 0.5; at a side edge it is about 0.18.
        var vol = exp(-abs(pan)) * volume * 0.5f
        // No fade up to z 740; beyond it the factor is exp(-(z - 740)/500), so at z 1240 it is
        // about 0.37.
        vol *= exp(-max(hero.getWorldZ() - 740f, 0f) / 500f)
        vol *= MathUtil.smoothStep(abs(hero.getScreenX() / hero.getLandscape().getView().getWidth() - 0.5f), 0.65f, 0.5f)
        // Only the pan handed to the sound is clamped; the volume above used the unclamped value.
        sound.setPan(min(max(pan, -1f), 1f))
        sound.setVolume(vol)
    }

    // Creates the sound without playing it (play it with play(sound)).
    fun createSound(path: String): SoundHandle = script.getWorldContext().getSoundManager().createSound(path)

    /**
     * From here on the methods only delegate: path-taking ones go through loadSound(),
     * handle-taking ones through playSound(), and updateSound() re-applies panning.
     */
    fun loadAndPlay(path: String, loop: Boolean = false, volume: Float = 1f): SoundHandle = loadSound(path, loop, volume)

    fun play(path: String, loop: Boolean = false, volume: Float = 1f): SoundHandle = loadSound(path, loop, volume)

    fun playAt(path: String, loop: Boolean = false, volume: Float = 1f): SoundHandle = loadSound(path, loop, volume)

    fun playSound(path: String, loop: Boolean = false, volume: Float = 1f): SoundHandle = loadSound(path, loop, volume)

    fun play(sound: SoundHandle, loop: Boolean = false, volume: Float = 1f) = playSound(sound, loop, volume)

    fun playCreatedSound(sound: SoundHandle, loop: Boolean = false, volume: Float = 1f) = playSound(sound, loop, volume)

    fun playVillageSound(name: String, loop: Boolean = false, volume: Float = 1f): SoundHandle = loadVillageSound(name, loop, volume)

    fun playSoundAfter(delay: Long, path: String, loop: Boolean = false, volume: Float = 1f) = playSoundLater(delay, path, loop, volume)

    fun updateSound(sound: SoundHandle, volume: Float = 1f) = applyPanning(sound, volume)
}
