/*
 * Bridges a sub-script into a command queue. start wires the parent, actor and finish listener,
 * then launches it. update forwards frame time, and finish cancels a sub-script that is still
 * running.
 */
package command

import action.ActionContext
import app.state.ScriptCommand
import rs.lib.mp.gl.actor.ActorScript
import village.LandscapeScript

/**
 * Runs a sub-script as one command: it becomes a child of the queue's script (so it shares the
 * actor), is started when the command starts and ticked with it, and the command ends when the
 * sub-script finishes; then [onFinish] gets the sub-script. Cancelling the command cancels it.
 */
class ScriptCommandWrapper(val script: ActionContext, private val onFinish: ((ActionContext) -> Unit)? = null) : ScriptCommand() {

    override val type: String
        get() = "script($script)"

    override fun start() {
        val parent = getScript()
        script.setParent(parent)
        if (script is ActorScript) script.setActor(parent.getActor())
        // Subscribed before launch so a sub-script that ends during launch is still seen; the
        // isFinished check keeps onFinish and finish from running twice.
        script.onFinishSignal.add { done ->
            if (!isFinished()) {
                onFinish?.invoke(done)
                finish()
            }
        }
        script.launch()
    }

    override fun update(dt: Float) {
        // A nested script does not tick its own queue (only a root script does): tickSubScript does.
        val ms = (dt * 1000f).toLong()
        if (script is LandscapeScript) script.tickSubScript(ms) else script.tickScript(ms)
    }

    override fun finish() {
        // Cancels only a sub-script that has not finished, so a finish coming from its own signal
        // does not cancel it again.
        if (!script.isFinished()) script.cancel()
        super.finish()
    }
}
