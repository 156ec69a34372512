// Stand-in for the engine's pick-one extension; forwards to tasks.TaskRunner.pickRandom.
package choice

fun <T> Array<out T>.pickRandom(): T = tasks.TaskRunner.pickRandom(this)
