package app.scene

import spine.SpineActor
import village.ScriptSpineActor
import action.ActionContext
import ai.AiNode
import command.ScriptCommandWrapper
import village.animal.script.GoTargetScript

/**
 * Couples two scripted actors, each driven by its own thinking function, and ends both together in
 * finish.
 */
abstract class DualActorScript : AiNode {

    enum class StartMode { BOTH, A, B, NONE }

    lateinit var scriptA: ScriptSpineActor
    lateinit var scriptB: ScriptSpineActor
    final override var isDone: Boolean = false
        private set
    private var startMode: StartMode = StartMode.BOTH
    private var autoAdvance: Boolean = true
    private var actorA: SpineActor? = null
    private var actorB: SpineActor? = null

    /**
     * Scripts are resolved only in start, from each actor's currentScript, so calling finish
     * before start fails on the uninitialized scriptA.
     */
    constructor(actorA: SpineActor, actorB: SpineActor) {
        this.actorA = actorA
        this.actorB = actorB
    }

    constructor(scriptA: ScriptSpineActor, scriptB: ScriptSpineActor, startNow: StartMode) {
        this.scriptA = scriptA
        this.scriptB = scriptB
        this.startMode = startNow
    }

    abstract fun thinkingA(a: ScriptSpineActor)

    abstract fun thinkingB(b: ScriptSpineActor)

    protected open fun onStart() {
    }

    protected open fun onFinish() {
    }

    /** Other names of the start and finish hooks (KnitActivity, PetActivity). */
    protected open fun onBegin() {}

    protected open fun onStop() {}

    override fun finish() {
        // finish runs once and a second call throws IllegalStateException. The finish-signal
        // handlers check isDone first, so they never trigger that.
        check(!isDone)
        isDone = true

        // Reset pseudo Z overrides
        scriptA.spineActor.setPseudoZ(Float.NaN)
        scriptB.spineActor.setPseudoZ(Float.NaN)

        // A paused actor is resumed so neither side stays frozen after the script ends.
        if (scriptA.spineActor.isPaused()) {
            scriptA.spineActor.resume()
        }
        if (scriptB.spineActor.isPaused()) {
            scriptB.spineActor.resume()
        }

        // Runs after both actors are restored but before the AI is handed back.
        onFinish()
        onStop()

        // The finish handlers start() put on both scripts go with the pairing.
        finishHandlerA?.let { scriptA.onFinishSignal.remove(it) }
        finishHandlerB?.let { scriptB.onFinishSignal.remove(it) }

        // Where this script was still the AI, drop the partner and clear queued commands
        if (scriptA.extractAIIfCurrent(::thinkingA)) {
            scriptA.activities.remove(scriptB)
            scriptA.commandQueue.clearMatching()
            // The current command is restarted only while the script is still running.
            if (scriptA.isRunning) {
                scriptA.commandQueue.startCurrentCommand()
            }
        }
        if (scriptB.extractAIIfCurrent(::thinkingB)) {
            scriptB.activities.remove(scriptA)
            scriptB.commandQueue.clearMatching()
            if (scriptB.isRunning) {
                scriptB.commandQueue.startCurrentCommand()
            }
        }
    }

    fun setAutoAdvance(autoAdvance: Boolean) {
        this.autoAdvance = autoAdvance
    }

    private var started = false
    private var finishHandlerA: ((ActionContext) -> Unit)? = null
    private var finishHandlerB: ((ActionContext) -> Unit)? = null

    /** The script [s] runs as its current command, down to the last one that is not a walk. */
    private fun innermost(s: ScriptSpineActor): ScriptSpineActor {
        val sub = (s.commandQueue.getCurrent() as? ScriptCommandWrapper)?.script as? ScriptSpineActor
        if (sub == null || sub.isFinished()) return s
        // A walk that has not yet handed over to the part there leaves the part to the script that walks.
        return innermost(sub).takeUnless { it is GoTargetScript } ?: s
    }

    override fun start() {
        // A part that joins after its partner started the duet hands it over again: once only.
        if (started) return
        started = true
        // Resolve scripts from actors if needed
        val a = actorA
        val b = actorB
        if (a != null && b != null) {
            scriptA = a.currentScript as ScriptSpineActor
            scriptB = b.currentScript as ScriptSpineActor
            // An actor's script may run its part as a sub-script (a walk to the scene's place
            // hands over to the part there): the part is the innermost running script.
            scriptA = innermost(scriptA)
            scriptB = innermost(scriptB)
        }

        // Each activity list ends up holding only the partner, which replaces any earlier pairing.
        scriptA.activities.clear()
        scriptB.activities.clear()
        scriptA.activities.add(scriptB)
        scriptB.activities.add(scriptA)

        // Runs before the AI is installed, so subclasses can set up state first.
        onStart()
        onBegin()

        scriptA.setAI(::thinkingA)
        scriptB.setAI(::thinkingB)

        finishHandlerA = {
            // With autoAdvance off, the pair finishes only when the second script ends. The first
            // one to end sees its partner still running and waits.
            if (!isDone && (autoAdvance || !scriptB.isRunning)) {
                finish()
            }
        }
        finishHandlerB = {
            if (!isDone && (autoAdvance || !scriptA.isRunning)) {
                finish()
            }
        }
        scriptA.onFinishSignal.add(finishHandlerA!!)
        scriptB.onFinishSignal.add(finishHandlerB!!)

        when (startMode) {
            StartMode.BOTH -> {
                scriptA.commandQueue.clearMatching()
                scriptB.commandQueue.clearMatching()
                scriptA.commandQueue.startCurrentCommand()
                scriptB.commandQueue.startCurrentCommand()
            }
            StartMode.A -> {
                scriptA.commandQueue.clearMatching()
                scriptA.commandQueue.startCurrentCommand()
            }
            StartMode.B -> {
                scriptB.commandQueue.clearMatching()
                scriptB.commandQueue.startCurrentCommand()
            }
            // NONE leaves both queues untouched, so the caller starts them.
            StartMode.NONE -> {}
        }
    }

    // Other forms callers use. Each one forwards.

    fun scriptA(): ScriptSpineActor = scriptA

    fun scriptB(): ScriptSpineActor = scriptB

    fun secondScript(): ScriptSpineActor = scriptB

    /** The scripts as the snowball game names them: grandpa is actor A, grandma actor B. */
    val grandpaScript: ScriptSpineActor
        get() = scriptA

    val grandmaScript: ScriptSpineActor
        get() = scriptB
}
