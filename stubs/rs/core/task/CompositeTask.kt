// Stand-in for the engine's composite task: starts its children together and finishes when all have.
package rs.core.task

class CompositeTask : Task() {
    private val children = ArrayList<Task>()

    fun add(task: Task) {
        children.add(task)
        task.onFinishSignal.add { checkDone() }
        if (isStarted) task.start()
    }

    override fun doStart() {
        children.toList().forEach { it.start() }
        checkDone()
    }

    private fun checkDone() {
        if (isStarted && children.all { it.isFinished }) done(children.all { it.isSuccess })
    }
}
