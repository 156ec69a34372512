package village.animal.script

import village.ScriptTarget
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
}
