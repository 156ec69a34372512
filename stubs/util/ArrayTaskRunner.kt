// Other name of tasks.TaskRunner (NAMES A2).
package util

typealias ArrayTaskRunner = tasks.TaskRunner
