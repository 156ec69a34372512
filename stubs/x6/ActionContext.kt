// Other name of the engine's runnable script.
package x6

typealias ActionContext = action.ActionContext
