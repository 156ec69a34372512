/*
 * Holds the settings one clip is played with; every field except the name has a default, so
 * callers pass only what differs.
 */
package animation

/**
 * How a clip goes onto a track (village.SceneAnimator.play). queued: after the clip now on the
 * track instead of replacing it. reverse: played backwards. delay: seconds before a queued clip
 * starts. mixDuration: NaN takes the script's transition duration. additive: laid over the lower
 * tracks instead of replacing them.
 */
class AnimationOptions(
    val animName: String,
    val loop: Boolean = false,
    val queued: Boolean = false,
    val reverse: Boolean = false,
    val delay: Float = 0f,
    val mixDuration: Float = Float.NaN,
    val timeScale: Float = 1f,
    val additive: Boolean = false
) {
    /**
     * Prints only name, loop and queued, so two options that differ in reverse, delay, mix, time
     * scale or additive can print alike.
     */
    override fun toString(): String = "AnimationOptions($animName, loop=$loop, queued=$queued)"
}
