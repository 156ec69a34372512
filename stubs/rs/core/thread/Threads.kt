// Stand-in for the engine's threads: one main loop whose posted jobs run when the host advances its time.
package rs.core.thread

object Threads {
    val main = MainLoop()

    fun getCurrent(): MainLoop? = main
}

class MainLoop {
    private class Job(val dueMs: Long, val order: Long, val block: () -> Unit)

    private val jobs = ArrayList<Job>()
    private var timeMs = 0L
    private var counter = 0L
    /** The thread that runs the loop (the first to advance it). */
    private var thread: Thread? = null

    /** Throws when called from another thread than the loop's. */
    fun checkThread() {
        val owner = thread ?: return
        check(owner == Thread.currentThread()) { "called from ${Thread.currentThread().name}, not the main loop's thread ${owner.name}" }
    }

    fun post(block: () -> Unit) = postDelayed(block, 0L)

    /** Same as post; the name the renderer's thread controller uses. */
    fun queueEvent(block: () -> Unit) = post(block)

    fun postDelayed(block: () -> Unit, delayMs: Long) {
        jobs.add(Job(timeMs + delayMs, counter++, block))
    }

    /** Moves the loop's time forward and runs the jobs that are due, oldest first; jobs they post wait for the next call. */
    fun advance(deltaMs: Long) {
        if (thread == null) thread = Thread.currentThread()
        checkThread()
        timeMs += deltaMs
        val due = jobs.filter { it.dueMs <= timeMs }.sortedWith(compareBy({ it.dueMs }, { it.order }))
        jobs.removeAll(due)
        due.forEach { it.block() }
    }
}
