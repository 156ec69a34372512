package village

import app.state.ScriptCommand
import kotlin.reflect.KClass

// The queue-side forms of two ScriptCommand members. They are extensions because subclasses
// override `val type` (a String label) and `val name`, whose getters take the JVM names
// getType()/getName().

/** The command's queue key (CommandQueue compares it with ScriptCommand::class). */
fun ScriptCommand.getType(): KClass<out ScriptCommand> = commandType()

/** The command's label, as the script logs it. */
fun ScriptCommand.getName(): String = getLabel()
