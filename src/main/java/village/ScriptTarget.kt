/*
 * Base for walk targets that produce an action for a given actor. createFor and createScript both
 * forward to the subclass's createAction, and isAvailable reports checkAvailable, which returns
 * true unless overridden.
 */
package village

import spine.SpineActor
import levels.Level.LevelId
import action.ActionContext

abstract class ScriptTarget : WalkTarget {
    constructor() : super()
    constructor(x: Float, levelId: LevelId) : super(x, levelId)

    fun isAvailable(): Boolean = checkAvailable()

    protected abstract fun createAction(spineActor: SpineActor): ActionContext

    fun createFor(spineActor: SpineActor): ActionContext {
        return createAction(spineActor)
    }

    protected open fun checkAvailable(): Boolean = true

    /** A scripted target hands the walker a follow-up script on arrival. */
    var isScripted = true

    fun createScript(spineActor: SpineActor): ActionContext = createFor(spineActor)
}
