// Other name of the engine's runnable script.
package script
import action.ActionContext

typealias Script = action.ActionContext
