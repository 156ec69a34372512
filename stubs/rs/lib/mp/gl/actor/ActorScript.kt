// Stand-in for the engine's actor script: a runnable script bound to one actor.
package rs.lib.mp.gl.actor

import action.ActionContext

/**
 * Bound with [launch] (actor) or [setActor]; a sub-script without its own actor uses its parent's.
 * The script class runs its start hooks from doStart; [onExit] runs when the script finishes.
 */
open class ActorScript(actor: Actor?) : ActionContext() {
    private var boundActor: Actor? = actor

    fun getActor(): Actor {
        return boundActor ?: (getParent() as? ActorScript)?.getActor() ?: error("$this is not bound to an actor")
    }

    /** The engine context the script runs in (ProfileYawnBehavior validates its thread with it). */
    fun getContext(): ScriptContext = ScriptContext

    fun setActor(actor: Actor?) {
        boundActor = actor
    }

    fun launch(actor: Actor) {
        boundActor = actor
        launch()
    }

    override fun doStart() {}

    override fun doFinish() {
        onExit()
    }
}
