package village

import app.state.ScriptCommand
import t2.o_2
import kotlin.reflect.KClass

class CommandQueue(private val script: LandscapeScript) {
    private val commands = ArrayList<ScriptCommand>()
    private val pendingCommands = ArrayList<ScriptCommand>()

    var current: ScriptCommand = EmptyCommand(script)
        private set

    var currentType: KClass<out ScriptCommand> = EmptyCommand::class
        private set

    fun addCommand(cmd: ScriptCommand) = commands.add(cmd)

    fun insertCommands(i: Int, cmds: List<ScriptCommand>) = commands.addAll(i, cmds)

    fun addCommands(cmds: List<ScriptCommand>) = commands.addAll(cmds)

    fun addPendingCommand(cmd: ScriptCommand) = pendingCommands.add(cmd)

    // Moves the pending commands into the queue, either at its end (true) or at its front (false).
    fun flushPendingCommands(atBeginning: Boolean = false) {
        val i = if (atBeginning) commands.size else 0
        commands.addAll(i, pendingCommands)
        pendingCommands.clear()
    }

    fun startCurrentCommand() {
        if (!current.isFinished()) current.cancel()
    }

    fun isEmpty(): Boolean = commands.isEmpty()

    fun findFirstMatching(type: KClass<out ScriptCommand>): ScriptCommand? {
        val list = ArrayList<ScriptCommand>()
        for (cmd in commands)
            // Only the leading run of commands of this type is collected. Scanning stops at the
            // first other command.
            if (type.isInstance(cmd)) list.add(cmd) else break
        return o_2.Y(list) as ScriptCommand?
    }

    fun update(advance: Boolean = true): Boolean {
        if (!current.isFinished()) {
            // With advance false, a command that is still running is left alone and false is
            // returned. Only the idle placeholder may be replaced.
            if (!advance && currentType != EmptyCommand::class) return false
            current.cancel()
        }

        // Start queued commands until one of them keeps running.
        while (true) {
            if (commands.isEmpty()) {
                // An empty queue asks the script to refill it, through its handler or else by
                // resetting state. The second empty check is needed because either may add
                // nothing.
                if (script.refillOnEmpty) {
                    val handler = script.getOnQueueEmpty()
                    if (handler != null) handler(script) else script.resetState()
                }
                if (commands.isEmpty()) {
                    // If already idle, return at once so that onStateChanged is not fired again
                    // for a new placeholder.
                    if (currentType == EmptyCommand::class) return false
                    setCurrent(EmptyCommand(script))
                    return false
                }
            }
            setCurrent(commands.removeFirst())
            // Commands that finish inside start() are skipped right away. A true result means a
            // running command was started.
            if (!current.isFinished()) break
        }
        return true
    }

    fun containsCommand(predicate: (ScriptCommand) -> Boolean = { _ -> true }): Boolean = commands.removeAll(predicate)

    fun clear() = commands.clear()

    fun setCurrent(cmd: ScriptCommand) {
        cmd.setScript(script)
        current = cmd
        // Commands that report the base ScriptCommand type are keyed by their runtime class
        // instead.
        currentType = if (cmd.getType() == ScriptCommand::class) cmd::class else cmd.getType()
        script.onStateChanged(current)
        current.start()
    }

    fun tick(f: Float) {
        // This loops so that a command finishing during its tick hands over to the next one in the
        // same frame. The idle placeholder is ticked only after update() has replaced it.
        while ((!current.isFinished() && currentType != EmptyCommand::class) || update()) {
            current.tick(f)
            if (!current.isFinished()) break
        }
    }

    // Placeholder command that stands in while the queue is idle.
    private inner class EmptyCommand(script: LandscapeScript) : ScriptCommand() {
        private val label: String = "empty"

        init {
            setScript(script)
        }

        override fun getName(): String = label
    }
}
