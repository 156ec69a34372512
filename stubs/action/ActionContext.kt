// Stand-in for the engine's runnable script: started once, ticked each frame, finished or cancelled once.
package action

import rs.core.event.Signal

/**
 * A script or sub-script. The runner calls [launch], then [tickScript] every frame until [isFinished].
 * The parent (set with [setParent]) hears [onSubScriptFinish] when this one ends.
 */
open class ActionContext {
    private var parentContext: ActionContext? = null
    private var isDone = false
    // its JVM getter is named apart from the scripts' own private isStarted() helpers
    @get:JvmName("hasStarted")
    var isStarted = false
        private set
    var isCancelled = false
        private set
    val onFinishSignal = Signal<ActionContext>()
    var onFinish: ((ActionContext) -> Unit)? = null

    val finished: Boolean
        get() = isDone

    fun isFinished(): Boolean = isDone

    fun getParent(): ActionContext? = parentContext

    fun setParent(parent: ActionContext?) {
        parentContext = parent
    }

    fun launch() {
        if (isStarted || isDone) return
        isStarted = true
        doInit()
        if (!isDone) doStart()
    }

    fun tickScript(deltaMs: Long) {
        if (isStarted && !isDone) doTick(deltaMs)
    }

    open fun finish() {
        if (isDone) return
        isDone = true
        doFinish()
        parentContext?.onSubScriptFinish(this)
        onFinish?.invoke(this)
        onFinishSignal.dispatch(this)
    }

    fun complete() = finish()

    fun cancel() {
        if (isDone) return
        isCancelled = true
        finish()
    }

    open fun interrupt() {}

    open fun doInit() {}

    /**
     * Callers write `ActionContext.WaitSignal(..)` through other names of this class (type aliases), which
     * reach the companion but not nested classes, so the nested contexts are made here.
     */
    companion object {
        fun WaitSignal(signal: Signal<*>): ActionContext = WaitSignalContext(signal)

        fun Wrapper(value: Any?): ActionContext = WrapperContext(value)
    }

    /** A plain context runs its body here: [performAction], then [onExit]. */
    open fun doStart() {
        performAction()
        onExit()
    }

    open fun doTick(deltaMs: Long) {}

    open fun doFinish() {}

    open fun onSubScriptFinish(subScript: ActionContext) {}

    protected open fun performAction() {}

    protected open fun onExit() {}

    /** Finishes when [signal] next dispatches. */
    class WaitSignalContext(private val signal: Signal<*>) : ActionContext() {
        private val listener: (Any?) -> Unit = { finish() }

        override fun doStart() {
            @Suppress("UNCHECKED_CAST")
            (signal as Signal<Any?>).addOnce(listener)
        }

        override fun doFinish() {
            @Suppress("UNCHECKED_CAST")
            (signal as Signal<Any?>).remove(listener)
        }
    }

    /** Runs [value] as a sub-script when it is one, and finishes with it; any other value finishes at once. */
    class WrapperContext(private val value: Any?) : ActionContext() {
        override fun doStart() {
            val inner = value as? ActionContext ?: return finish()
            inner.onFinishSignal.add { finish() }
            inner.launch()
        }

        override fun doTick(deltaMs: Long) {
            (value as? ActionContext)?.tickScript(deltaMs)
        }

        override fun doFinish() {
            (value as? ActionContext)?.cancel()
        }
    }
}
