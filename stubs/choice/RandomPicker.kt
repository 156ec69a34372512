// Other name of tasks.TaskRunner (NAMES A2).
package choice

typealias RandomPicker = tasks.TaskRunner
