/*
 * Keeps a cat yawning in profile until elapsedTime reaches 60, then finishes. Each tick first asks
 * the event bus for an interaction; when one is granted, PetCatScene runs as a child instead of
 * the yawn. Between yawns the cat waits a random whole number of seconds. The class can also move
 * the cat's skeleton into the grandma's cat slot and back, hiding or showing the cat's own actor
 * to match.
 */
package app.behavior.pets

import app.scene.PetCatScene
import app.state.WaitAction
import grandma.Grandma
import events.EventBus
import geom.Point
import time.Clock
import village.ScriptSpineActor

class ProfileYawnBehavior : CatScript(), EventBus.EventListener {
    private var interactionResult = 0
    private var interactionTarget: ScriptSpineActor? = null

    private fun startWait() {
        // Draws a count with bounds 2 and 10 and multiplies it by 1000; for example, 4 gives
        // WaitAction(4000).
        val dt = randomStream.nextLong(2L, 10L) * 1000.toLong()
        enqueue(WaitAction(dt))
    }

    private fun grandma(): Grandma {
        return worldContext.getGrandma()
    }

    /**
     * Returns true whenever a child exists, including one started earlier, so tick skips yawning
     * while any child runs.
     */
    private fun checkInteractionRequest(): Boolean {
        interactionResult = 0
        eventBus.dispatch(EventBus.Event("interaction_request", this, getTaskQueue()))
        if (interactionResult == 1) {
            val target = checkNotNull(interactionTarget)
            startChild(PetCatScene(this, target))
        }
        return getChild() != null
    }

    override fun onInterrupt() {
        if (isActive) {
            finish()
        }
    }

    override fun tick() {
        // Only an active script is finished; an inactive one past the limit just returns.
        if (elapsedTime() >= 60f) {
            if (isActive) {
                finish()
            }
            return
        }
        if (checkInteractionRequest()) {
            return
        }
        playAnimation("idle/yawns_in_profile")
        startWait()
    }

    fun attachCatToProfileSlot() {
        // The scale converts from the grandma's screen scale to the stage's; with equal scales the
        // size is (145, 118), which is the cat size plus 10 and 28.
        val scale = getStage().getScreenScale() / grandma().getScreenScale()
        val size = Point((catSize.getCoords().get(0) + 10f) * scale, (catSize.getCoords().get(1) + 28f) * scale)
        grandma().getSpine().attachSkeletonToSlot(
            "cat",
            "cat",
            0f,
            -scale,
            0f,
            0f,
            0f,
            size.getCoords().get(0),
            size.getCoords().get(1),
            0f,
            true,
            spineActor.getSpine()
        )
        // The standalone actor is hidden once its skeleton is drawn in the slot, and isCatHidden
        // reads exactly this visibility.
        spineActor.setVisible(false)
    }

    fun detachCatFromProfile() {
        grandma().getSpine().removeSkeletonFromSlot("cat")
        spineActor.setVisible(true)
    }

    fun isCatHidden(): Boolean {
        return !spineActor.isVisible()
    }

    override fun onEnterState() {
        worldContext.landscape.setVisitTime(Clock.now())
    }

    override fun onExit() {
        eventBus.remove("interaction_response", this)
    }

    override fun onEvent(e: Any) {
        handleInteractionEvent(e as EventBus.Event)
    }

    override fun subscribe() {
        eventBus.add("interaction_response", this)
    }

    fun handleInteractionEvent(event: EventBus.Event) {
        // The engine validator check runs for every event before its name is matched.
        getContext().getEngine().getValidator().check()
        when (event.name()) {
            "interaction_response" -> {
                interactionResult = event.value()
                interactionTarget = event.target()
            }
        }
    }

    companion object {
        val slotOffset = Point(270f, 0f)
        private val catSize = Point(135f, 90f)
    }
}
