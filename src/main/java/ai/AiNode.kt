/*
 * Declares the node contract a script drives as its behaviour tree: start, finish and the isDone
 * flag.
 */
package ai

/** A behaviour-tree node a script runs as its current behaviour (LandscapeScript.setBehaviorTree). */
interface AiNode {
    /** True once the node has finished. */
    val isDone: Boolean

    fun start()

    fun finish()
}
