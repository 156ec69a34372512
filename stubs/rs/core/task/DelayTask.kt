// Stand-in for the engine's delay task: finishes after the given time on the main loop.
package rs.core.task

import rs.core.thread.Threads

class DelayTask(private val delayMs: Long) : Task() {
    override fun doStart() {
        Threads.main.postDelayed({ done(true) }, delayMs)
    }
}
