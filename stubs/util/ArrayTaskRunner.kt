// Other name of tasks.TaskRunner (NAMES A2).
package util
import tasks.TaskRunner

typealias ArrayTaskRunner = tasks.TaskRunner
