/*
 * Bench target for the dog while music plays: it is available only while "music_play" is set,
 * starts unplaced, and on arrival runs a SitStandBehavior.
 */
package app.behavior.scene

import action.ActionContext
import spine.SpineActor
import spot.SpotType
import village.animal.script.TargetScriptAnimal

class MusicBenchInteraction(private val script: DogScript) : TargetScriptAnimal(SpotType.BenchSpot.BENCH) {
	init {
		setNodeId(34)
		setZOffset(50f)
		sideOffsets = arrayOf(-180f, 100f)
		setPlaced(false)
		setEnabled(true)
	}

	override fun checkAvailable(): Boolean {
		return script.eventBus.isSet("music_play")
	}

	override fun createAction(spineActor: SpineActor): ActionContext {
		return SitStandBehavior()
	}
}
