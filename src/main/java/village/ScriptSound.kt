package village

import audio.SoundHandle

/** Plays a sound file for the script, panned by its actor (SoundPlayer.loadSound). */
fun LandscapeScript.playSound(path: String, loop: Boolean = false, volume: Float = 1f): SoundHandle =
    getSoundPlayer().loadSound(path, loop, volume)
