// Stand-in for the engine's task runtime: a job that starts, then finishes (success, failure or cancel) once.
package rs.core.task

import rs.core.event.Signal

abstract class Task {
    val onFinishSignal = Signal<TaskEvent>()
    var isStarted = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    var isSuccess = false
        private set

    fun setOnFinishCallbackFun(callback: (TaskEvent) -> Unit) {
        onFinishSignal.add(callback)
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        doStart()
    }

    fun cancel() {
        if (isFinished) return
        isCancelled = true
        done(false)
    }

    protected abstract fun doStart()

    /** Ends the task and tells the listeners. Later calls are ignored. */
    protected fun done(success: Boolean) {
        if (isFinished) return
        isFinished = true
        isSuccess = success && !isCancelled
        onFinishSignal.dispatch(TaskEvent(this))
    }
}
