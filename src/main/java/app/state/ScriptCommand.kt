/*
 * Base of every queued step. It holds the owning script, a finished flag that flips once, and a
 * Signal dispatched on that flip so the queue can move on to the next command. Per-frame work
 * flows tick, update, advance, onProgress, updateMovement, and start flows start, onStart, begin,
 * onExit. Overriding one link cuts off every link after it. Helpers such as tickTrack, runDelayed
 * and finishWhen are called from update and end the command themselves.
 */
package app.state

import rs.core.event.Signal
import rs.lib.mp.spine.SpineTrackEntry
import village.LandscapeScript
import kotlin.reflect.KClass

/**
 * One step of a script's command queue. The queue calls [setScript], [start] once, then [tick]
 * every frame until [isFinished]. A command ends itself with [finish]; [cancel] ends it from
 * outside. The hooks below are the same moments under the names subclasses override: each default
 * calls the next one, so whichever a subclass overrides runs.
 */
open class ScriptCommand {
    /**
     * Set by setScript before start; getScript throws IllegalStateException while it is null.
     */
    private var script: LandscapeScript? = null
    private var finished = false
    private var cancelled = false
    /**
     * Dispatched once, from the first finish call, with this command as its value.
     */
    private val finishSignal = Signal<ScriptCommand>()
    // Per-track state of runDelayed: the block for that track already ran.
    private val delayedDone = HashSet<Int>()
    // The track entry tickTrack listens to for its event, and whether the event came.
    private var hookedEntry: SpineTrackEntry? = null
    /**
     * Tracked per command, not per entry: once onEvent has run, a later entry on the track does
     * not run it again.
     */
    private var eventFired = false

    fun setScript(script: LandscapeScript) {
        this.script = script
    }

    fun getScript(): LandscapeScript = checkNotNull(script) { "$this has no script" }

    fun actor(): LandscapeScript = getScript()

    fun owner(): LandscapeScript = getScript()

    fun getOnFinish(): Signal<ScriptCommand> = finishSignal

    fun isFinished(): Boolean = finished

    fun isCancelled(): Boolean = cancelled

    // Label. getLabel() is what the queue logs; the other names feed into it in turn.
    open fun getLabel(): String = getCommandName()

    /**
     * The label chain runs getCommandName through name and type down to the class's simple name.
     * Overriding any link gives the text for every name above it; e.g. a type of "stop" makes
     * getLabel() return "stop".
     */
    open fun getCommandName(): String = getActionId()

    open fun getActionId(): String = getActionName()

    open fun getActionName(): String = getDescription()

    open fun getDescription(): String = getAnimationName()

    open fun getAnimationName(): String = name

    open val name: String
        get() = type

    /**
     * Falls back to "command" only when the class has no simple name, as with an anonymous
     * subclass.
     */
    open val type: String
        get() = this::class.simpleName ?: "command"

    /** The queue's key for this command; the base type means "key by the runtime class". */
    open fun commandType(): KClass<out ScriptCommand> = ScriptCommand::class

    // Start: called once by the queue.
    open fun start() {
        onStart()
    }

    open fun onStart() {
        begin()
    }

    open fun begin() {
        onExit()
    }

    /** Last start hook. A bare ScriptCommand is an empty step and ends at once. */
    open fun onExit() {
        // Subclasses that override nothing else do not end here; only a plain ScriptCommand
        // instance finishes at once, as an empty step.
        if (this::class == ScriptCommand::class) finish()
    }

    // Per frame: the queue calls tick(dt) with dt in seconds.
    open fun tick(dt: Float) {
        update(dt)
    }

    open fun update(dt: Float) {
        advance(dt)
    }

    open fun advance(dt: Float) {
        onProgress(dt)
    }

    open fun onProgress(progress: Float) {
        updateMovement(progress)
    }

    open fun updateMovement(dt: Float) {}

    open fun finish() {
        // Repeated calls do nothing, so the signal fires once even if both the command and its
        // owner call finish.
        if (finished) return
        finished = true
        finishSignal.dispatch(this)
    }

    fun complete() = finish()

    fun cancel() {
        // cancel after the command has finished leaves isCancelled false; otherwise it marks the
        // command cancelled and ends it through finish, like a normal end.
        if (finished) return
        cancelled = true
        finish()
    }

    /** The entry now playing on [track] of the script's skeleton, or null. */
    protected fun trackEntry(track: Int): SpineTrackEntry? = getScript().getSpineObject().state.getCurrent(track)

    /**
     * Finishes the command once the clip on [track] has played to its end (or the track is empty).
     * [onEvent] runs once, at the clip's first keyed event, or at its end if it has none.
     */
    fun tickTrack(track: Int, dt: Float, onEvent: (() -> Unit)? = null) {
        if (isFinished()) return
        val entry = trackEntry(track)
        // The listener is wrapped once per entry. The identity check against hookedEntry stops a
        // second wrap on later frames, while a new entry on the track is wrapped afresh.
        if (onEvent != null && entry != null && hookedEntry !== entry) {
            hookedEntry = entry
            val previous = entry.listener
            entry.listener = { state, type, e, eventName ->
                previous?.invoke(state, type, e, eventName)
                if (type == SpineTrackEntry.EVENT && !eventFired) {
                    eventFired = true
                    onEvent()
                }
            }
        }
        // A looping entry never reaches this branch, so tickTrack alone never ends a command whose
        // clip loops; an empty track ends it at once.
        if (entry == null || (!entry.loop && entry.isComplete())) {
            // A clip without keyed events still runs onEvent once, here at its end, before the
            // command finishes.
            if (onEvent != null && !eventFired) {
                eventFired = true
                onEvent()
            }
            finish()
        }
    }

    fun checkTrackEnd(track: Int, dt: Float) = tickTrack(track, dt)

    fun checkTrackEvent(track: Int, dt: Float, onEvent: () -> Unit) = tickTrack(track, dt, onEvent)

    fun runStep(track: Int, dt: Float) = tickTrack(track, dt)

    fun advanceWith(track: Int, dt: Float) = tickTrack(track, dt)

    fun updateProgress(track: Int, dt: Float) = tickTrack(track, dt)

    fun advance(track: Int, dt: Float) = tickTrack(track, dt)

    /** Like [tickTrack], but [block] runs once at the end of the clip on [track], then the command ends. */
    fun runDelayed(track: Int, dt: Float, block: () -> Unit) {
        if (isFinished()) return
        val entry = trackEntry(track)
        if (entry == null || (!entry.loop && entry.isComplete())) {
            // HashSet.add returns false for a track already seen, which keeps block to one run per
            // track.
            if (delayedDone.add(track)) block()
            finish()
        }
    }

    /** Finishes as soon as [done] holds. */
    fun finishWhen(dt: Float, done: () -> Boolean) {
        // done is not evaluated once the command has finished.
        if (!isFinished() && done()) finish()
    }

    /** Moves the actor by the script's current movement over [dt] seconds (root motion of a clip). */
    fun advanceScene(dt: Float) {
        // Delegates to the script's movement; this command does not change the position itself.
        getScript().movement.step(dt)
    }

    fun updateRootMotion(dt: Float) = advanceScene(dt)

    override fun toString(): String = getLabel()
}
