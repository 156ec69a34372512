package grandma

import app.behavior.pets.ProfileYawnBehavior
import events.EventBus
import spine.SpineActor

/**
 * Grandma waiting to pet the cat: while no duet runs, she answers the yawning cat's
 * "interaction_request" with "interaction_response" (value 1, sender this script), and the cat
 * then starts the petting scene with her.
 */
class GrandmaCat : GrandmaActivity("grandma_cat"), EventBus.EventListener {
    /** Grandma's actor, whose depth the petting scene sets. */
    val displayObject: SpineActor
        get() = getSpineActor()

    override fun onScriptPrepared() {
        super.onScriptPrepared()
        getSceneTimeline().addListener("interaction_request", this)
    }

    override fun onReset() {
        enqueueWait(1000L)
    }

    override fun doFinish() {
        getSceneTimeline().removeListener(this)
        super.doFinish()
    }

    override fun onEvent(event: Any) {
        val e = event as EventBus.Event
        if (e.name == "interaction_request" && e.sender is ProfileYawnBehavior && getBehaviorTree() == null) {
            getSceneTimeline().post(EventBus.Event("interaction_response", this, 1))
        }
    }
}
