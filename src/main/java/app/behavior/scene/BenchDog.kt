/*
 * Configures a bench-spot animal tied to one human and a dog script. It sets its placement values
 * once in the constructor. It reports availability from the script's immediate task queue and
 * creates a bench action for that human.
 */
package app.behavior.scene

import spine.SpineActor
import spot.SpotType
import registry.ValueRegistry
import position.PositionResolver
import village.Human
import village.WalkTarget
import village.animal.script.TargetScriptAnimal
import action.ActionContext

class BenchDog(
    private val human: Human,
    private val script: DogScript,
) : TargetScriptAnimal(SpotType.BenchSpot.BENCH) {
    init {
        nodeId = 34
        zOffset = 50f
        // The second offset is the human's registry height plus 18; a height of 100 gives 118.
        sideOffsets = arrayOf(0f, getHumanHeight(human))
        directionValue = 1
        stops = arrayOf(WalkTarget.Facing(1))
        placed = true
        enabled = true
    }

    private fun getHumanHeight(human: Human): Float {
        val value = ValueRegistry.getHumanHeights().getValue(human)
        return value.toFloat() + 18f
    }

    /**
     * Asks whether the script's immediate task queue can run at the human's resolved position.
     */
    override fun checkAvailable(): Boolean = script.immediateTaskQueue.canRun(PositionResolver.resolve(human))

    override fun createAction(spineActor: SpineActor): ActionContext = BenchAction(human)
}
