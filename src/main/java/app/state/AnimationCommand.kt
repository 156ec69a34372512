/*
 * Starts one clip through the script's trackQueue, then ends by watching the entry it got back.
 * Everything set through the setters is read in onStart, so those calls must come before the queue
 * starts the command. Later changes to loop or blendless do not touch the entry that is already
 * playing.
 */
package app.state

import animation.AnimationOptions
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays one clip on track 0 of the script's track queue. A clip that plays once ends the command
 * at its end; a looping clip ends it at once and keeps playing under the next commands. With
 * [blend] the clip is queued after the one playing; [blendless] cuts in without a mix.
 */
open class AnimationCommand(private val clip: String, var loop: Boolean = false, private val blend: Boolean = false) : ScriptCommand() {
    var blendless: Boolean = false
    /**
     * The entry that createTrackEntry returned, or null when nothing was queued; null ends the
     * command.
     */
    private var entry: SpineTrackEntry? = null
    private var updateFn: (() -> Unit)? = null
    private var eventFn: ((String) -> Unit)? = null

    /**
     * Alias of loop for callers that use the other name; it reads and writes the same field.
     */
    var looping: Boolean
        get() = loop
        set(value) {
            loop = value
        }

    /** Called every frame while the clip plays. */
    fun onUpdate(fn: () -> Unit) {
        updateFn = fn
    }

    /**
     * Same as onUpdate. The callback runs before the end check, so it also runs on the frame the
     * command finishes.
     */
    fun setOnUpdate(fn: () -> Unit) = onUpdate(fn)

    /** Called with the name of each keyed event of the clip. */
    fun setOnEvent(fn: (String) -> Unit) {
        eventFn = fn
    }

    fun setListener(fn: (String) -> Unit) = setOnEvent(fn)

    /**
     * Sets blendless; the value is only read when the command starts.
     */
    fun setFlag(value: Boolean) {
        blendless = value
    }

    override val type: String
        get() = "animation($clip)"

    override fun onStart() {
        val script = getScript()
        script.getActor().isVisible = true
        val options = AnimationOptions(clip, loop, blend, false, 0f, if (blendless) 0f else Float.NaN)
        val played = script.trackQueue.createTrackEntry(0, options)
        entry = played
        if (played != null && eventFn != null) {
            // The earlier listener is kept and called first, so handlers set on the entry
            // elsewhere still run; only EVENT callbacks reach eventFn.
            val previous = played.listener
            played.listener = { state, eventType, e, eventName ->
                previous?.invoke(state, eventType, e, eventName)
                if (eventType == SpineTrackEntry.EVENT) eventFn?.invoke(eventName)
            }
        }
        // super.onStart runs the base start chain after entry has been set.
        super.onStart()
        // A looping clip never completes, so waiting for it would hold the queue forever; instead
        // it is left playing and the command ends.
        if (played == null || loop) finish()
    }

    override fun update(dt: Float) {
        updateFn?.invoke()
        val played = entry
        // Reads as null, or complete, or (replaced on track 0 and not blend). A blended clip waits
        // behind the current one, so the identity test is skipped for it.
        if (played == null || played.isComplete() || played !== getScript().getSpineObject().state.getCurrent(0) && !blend) {
            finish()
        }
    }
}
