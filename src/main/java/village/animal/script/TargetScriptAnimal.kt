package village.animal.script

import village.ScriptTarget
import village.WalkTarget
import village.map.VillageLevel

/**
 * A script target fixed to the village level given at construction.
 */
abstract class TargetScriptAnimal(level: VillageLevel.Id) : ScriptTarget() {
    init {
        levelId = level
    }

    override fun toString(): String {
        return "TargetScriptAnimal(level=" + levelId.value + ")"
    }

    fun getSpotType(): VillageLevel.Id = levelId

    companion object {
        /**
         * Given a plain target instead of a level, this is the animal script that walks there.
         */
        operator fun invoke(target: WalkTarget): GoTargetScript = GoTargetScript(target)
    }
}
