package app.state

/** Drops every command queued behind this one. */
class ClearQueue : ScriptCommand() {
    override val type: String
        get() = "clearQueue"

    override fun start() {
        getScript().commandQueue.clear()
        finish()
    }
}
