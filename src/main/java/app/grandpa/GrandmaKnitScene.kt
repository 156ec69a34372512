/*
 * Runs grandma's knitting scene. doStart stops her, faces her in direction 1, queues the start
 * animation and binds her to a new KnitActivity. Each time the animation queue empties,
 * onQueueEmpty queues another default knitting loop and counts a tick. It also registers the knit
 * activity if it is missing, and starts the interaction when that activity is current and the
 * manager is idle. Otherwise, once ticks pass maxTicks, it queues the end animation, the walk home
 * and the gone state. GrandmaKnitActor's createAction builds this scene.
 */
package app.grandpa

import app.behavior.pets.ActivityManager
import app.scene.KnitActivity
import app.state.GoneState
import app.walk.GoTargetActivity
import grandma.GrandmaActivity
import registry.ValueRegistry
import action.ActionContext
import spine.SpineActor
import village.GoHouseScript
import village.Human
import village.ScriptTarget

class GrandmaKnitScene: GrandmaActivity("grandma_knit") {
    private var knitTicks: Int = 0
    private lateinit var knitInteraction: KnitActivity
    private var maxTicks: Int = 10
    private val activityName: String = "activity_knit"

    private fun finishKnitting() {
        enqueueAnimation("cat/knitting/end")

        val goHouse = GoHouseScript()
        goHouse.setPlaced(true)

        enqueueScript(GoTargetActivity(goHouse))
        enqueue(GoneState())
    }

    private fun getActivityManager(): ActivityManager {
        return getWorldContext().getActivities()
    }

    override fun onQueueEmpty() {
        enqueueAnimation("cat/knitting/default")
        knitTicks++

        if (!getActivityManager().hasActivity(activityName)) {
            getActivityManager().addActivity(activityName)
        }

        // With maxTicks at 10, the eleventh empty queue that does not start the interaction ends
        // the scene. A tick that does start the interaction never ends it, even past the limit.
        if (getActivityManager().getCurrentActivity() == activityName && !getActivityManager().isBusy()) {
            startInteraction(getKnitInteraction())
        } else if (knitTicks > maxTicks) {
            finishKnitting()
        }
    }

    override fun doFinish() {
        super.doFinish()
    }

    override fun doStart() {
        super.doStart()
        getGrandma().stopMoving()
        setDirection(1)
        enqueueAnimation("cat/knitting/start")
        // Must run before getKnitInteraction is called, since the lateinit field throws until it
        // is assigned.
        knitInteraction = KnitActivity(getGrandma(), getWorldContext().cat)
        getGrandma().setInteraction(getKnitInteraction())
    }

    override fun canPlayBaseAnimation(baseAnim: String): Boolean {
        return false
    }

    fun getKnitInteraction(): KnitActivity {
        return knitInteraction
    }

    class GrandmaKnitActor: ScriptTarget() {

        init {
            setNodeId(34)
            setXOffset(ValueRegistry.getOffsets().getValue(Human.GRANDMA).toFloat())
            setZOffset(65f)
            setPlaced( true)
        }

        override fun createAction(spineActor: SpineActor): ActionContext = GrandmaKnitScene()
    }

    /** The knit target under the name Grandma.startKnitting uses. */
    typealias KnitStep = GrandmaKnitActor

    companion object {

    }
}
