// Other name of the engine's runnable script.
package actions

typealias ActionContext = action.ActionContext
