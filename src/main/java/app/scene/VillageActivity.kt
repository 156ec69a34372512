package app.scene

import cc.SpineActor
import ch.SpotSystem
import village.Landscape
import village.VillageArena
import l6.SpineModel

abstract class VillageActivity(actorA: SpineActor, actorB: SpineActor) : DualActorScript(actorA, actorB) {
    private val landscape: Landscape
    fun villageActor(): VillageArena {
        return landscape.village()
    }

    private var phase = -1

    init {
        // Throws ClassCastException if actorA's landscape is not a Landscape.
        landscape = actorA.getLandscape() as Landscape
    }

    fun villageSystem(): SpotSystem {
        return villageActor().spotSystem()
    }

    fun villageArena(): SpineModel {
        return villageActor().spineModel()
    }

    protected fun getPhase(): Int {
        return phase
    }

    protected val halfPhase: Int
        protected get() = phase / 2

    protected open fun onPhaseReady() {}
    protected fun setPhase(phase: Int) {
        this.phase = phase
        // phase starts at -1. onPhaseReady fires only for even phases, so halfPhase 5/2 gives 2
        // and -1/2 gives 0.
        if (phase % 2 == 0) onPhaseReady()
    }
}
