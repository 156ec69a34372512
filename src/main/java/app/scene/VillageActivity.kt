package app.scene

import spine.SpineActor
import village.Landscape
import village.VillageArena
import navigation.NavGraph
import village.VillageSpots

abstract class VillageActivity(actorA: SpineActor, actorB: SpineActor) : DualActorScript(actorA, actorB) {
    @get:JvmName("villageLandscape")
    protected val landscape: Landscape
    fun villageArena(): VillageArena {
        return landscape.village()
    }

    @get:JvmName("phaseValue")
    @set:JvmName("phaseValue")
    protected var phase = -1
        set(value) {
            field = value
            if (!settingPhase && value % 2 == 0) phaseReached()
        }
    private var settingPhase = false

    init {
        // Throws ClassCastException if actorA's landscape is not a Landscape.
        landscape = actorA.getLandscape() as Landscape
    }

    fun villageSystem(): VillageSpots {
        return villageArena().spotSystem()
    }

    fun navGraph(): NavGraph {
        return villageArena().spotGraph
    }

    protected fun getPhase(): Int {
        return phase
    }

    protected val halfPhase: Int
        protected get() = phase / 2

    protected open fun onPhaseReady() {}

    /** A part script has played its last round: the actor is reset and leaves the duet's AI, back to its part. */
    protected fun village.LandscapeScript.onPhaseReady() {
        getSpineActor().reset()
        extractAI()
    }
    protected fun setPhase(phase: Int) {
        settingPhase = true
        this.phase = phase
        settingPhase = false
        // phase starts at -1. onPhaseReady fires only for even phases, so halfPhase 5/2 gives 2
        // and -1/2 gives 0.
        if (phase % 2 == 0) onPhaseReady()
        if (phase % 2 == 0) otherPhaseHooks()
    }

    /** `phase++` in a subclass: the same as setPhase(phase + 1). */
    private fun phaseReached() {
        onPhaseReady()
        otherPhaseHooks()
    }

    // Other forms callers use. Each one forwards.

    /** The round hook under the names subclasses override; called with onPhaseReady. */
    private fun otherPhaseHooks() {
        onNewRound()
        chooseNextRound()
    }

    protected open fun onNewRound() {}

    protected open fun chooseNextRound() {}

    protected fun phase(): Int = getPhase()

    protected fun halfPhase(): Int = halfPhase

    protected fun getRound(): Int = halfPhase

    protected fun getStepCount(): Int = getPhase()

    protected fun setStepCount(count: Int) = setPhase(count)

    @get:JvmName("stepValue")
    @set:JvmName("stepValue")
    protected var step: Int
        get() = getPhase()
        set(value) = setPhase(value)

    protected fun getStep(): Int = getPhase()

    protected fun setStep(step: Int) = setPhase(step)

    protected fun getLandscape(): Landscape = landscape

    fun village(): VillageArena = villageArena()

    fun getScene(): VillageArena = villageArena()

    fun spots(): VillageSpots = villageSystem()

    fun spotRegistry(): VillageSpots = villageSystem()

    /** While true the duet's actors hold still. */
    var isFrozen = false

    /** Whether the duet's props are shown. */
    var isVisible = true
        private set

    fun updateVisibility(visible: Boolean) {
        isVisible = visible
    }
}
