// Stand-in for the engine's task event: tells listeners which task finished.
package rs.core.task

class TaskEvent(val task: Task)
