/*
 * A scripted target at nav node 2 facing direction 1, whose action waits at the door, walks home
 * and then ends in the gone state, in that order.
 */
package village

import app.state.GoneState
import app.state.WaitDoorState
import app.walk.SceneHelper
import spine.SpineActor

class GoHouseScript : ScriptTarget() {
    init {
        nodeId = 2
        direction = 1
    }

    override fun createAction(spineActor: SpineActor): SceneHelper {
        return object : SceneHelper("goHouse") {
            /** The helper itself: the steps below are built on it. */
            private val script: SceneHelper get() = this

            override fun buildSteps() {
                add(WaitDoorState())
                add(script.goHomeAction())
                add(GoneState())
            }
        }
    }
}
