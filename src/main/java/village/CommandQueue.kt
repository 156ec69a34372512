package village

import app.state.FinishState
import app.state.GoneState
import app.state.ScriptCommand
import kotlin.reflect.KClass

class CommandQueue(private val script: LandscapeScript) {
    private val commands = ArrayList<ScriptCommand>()
    private val pendingCommands = ArrayList<ScriptCommand>()

    @get:JvmName("currentCommand")
    var current: ScriptCommand = EmptyCommand(script)
        private set

    var currentType: KClass<out ScriptCommand> = EmptyCommand::class
        private set

    fun addCommand(cmd: ScriptCommand) = commands.add(cmd)

    fun insertCommands(i: Int, cmds: List<ScriptCommand>) = commands.addAll(i, cmds)

    fun addCommands(cmds: List<ScriptCommand>) = commands.addAll(cmds)

    fun addPendingCommand(cmd: ScriptCommand) = pendingCommands.add(cmd)

    // Moves the pending commands into the queue, either at its front (true) or at its end (false).
    fun flushPendingCommands(atBeginning: Boolean = false) {
        val i = if (atBeginning) 0 else commands.size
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
        return list.firstOrNull()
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
            // A command started below may have ended this queue's script: nothing more to start.
            if (script.isFinished()) return false
            if (commands.isEmpty()) {
                // An empty queue asks the script to refill it, through its handler or else by
                // resetting state. The second empty check is needed because either may add
                // nothing.
                // At most one refill a frame: a refill whose commands all end at once waits for
                // the next frame instead of looping here.
                if (script.refillOnEmpty && refillsThisTick++ == 0) {
                    val handler = script.getOnQueueEmpty()
                    if (handler != null) handler(script) else script.resetState()
                }
                // A refill that started a command itself (runScript → process) left it current.
                if (commands.isEmpty() && currentType != EmptyCommand::class && !current.isFinished()) return true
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

    fun containsCommand(predicate: (ScriptCommand) -> Boolean = { _ -> true }): Boolean = commands.any(predicate)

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

    private var refillsThisTick = 0

    fun tick(dt: Float) {
        refillsThisTick = 0
        // This loops so that a command finishing during its tick hands over to the next one in the
        // same frame. The idle placeholder is ticked only after update() has replaced it.
        while ((!current.isFinished() && currentType != EmptyCommand::class) || update()) {
            current.tick(dt)
            if (!current.isFinished()) break
        }
        // A FinishState or GoneState ends the script: it has emptied the queue and never completes.
        if ((current is FinishState || current is GoneState) && script.isStarted && !script.isFinished()) {
            script.finish()
        }
        refillsThisTick = 0
    }

    // ---- Other names callers use ----

    fun add(cmd: ScriptCommand) = addCommand(cmd)

    fun getCurrent(): ScriptCommand = current

    fun getCurrentClass(): KClass<out ScriptCommand> = currentType

    fun currentType(): KClass<out ScriptCommand> = currentType

    fun findCommand(type: KClass<out ScriptCommand>): ScriptCommand? = findFirstMatching(type)

    fun process(): Boolean = update()

    fun addFirst(cmd: ScriptCommand) = insertCommands(0, listOf(cmd))

    fun insert(cmd: ScriptCommand) = insertCommands(0, listOf(cmd))

    fun enqueueFront(cmd: ScriptCommand) = insertCommands(0, listOf(cmd))

    // Cancels the current command if it is still running.
    fun stop() = startCurrentCommand()

    fun cancel() = current.cancel()

    fun dispose() = clear()

    // Cancels the current command and empties the queue, the parent scripts' first.
    fun interrupt() = script.flushCommands()

    fun clearMatching() = clear()

    fun removeCommands(predicate: (ScriptCommand) -> Boolean): Boolean = commands.removeAll(predicate)

    fun removeIf(predicate: (ScriptCommand) -> Boolean): Boolean = commands.removeAll(predicate)

    // Placeholder command that stands in while the queue is idle.
    private inner class EmptyCommand(script: LandscapeScript) : ScriptCommand() {
        private val label: String = "empty"

        init {
            setScript(script)
        }

        override val name: String get() = label
    }
}
