// Other name of the engine's runnable script.
package script

typealias Script = action.ActionContext
