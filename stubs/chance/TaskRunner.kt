// Other name of tasks.TaskRunner (NAMES A2).
package chance

typealias TaskRunner = tasks.TaskRunner
