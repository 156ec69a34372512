package cow

import landscape.LandscapeView
import village.animal.script.PoseType
import village.animal.script.ScriptedAnimal

/** The cow: grazes, and stands still for the milking (pose index 2 of [PoseType]). */
open class Cow(view: LandscapeView?) : ScriptedAnimal(view) {
    init {
        name = "cow"
        baseName = "cow"
        atlasName = "cow"
        skeletonFiles = arrayOf("cow.skel")
        standAnimation = "idle/graze"
    }

    /** Pose by its index in [PoseType]. */
    fun setPose(index: Int) {
        setPose(PoseType.entries[index.coerceIn(0, PoseType.entries.size - 1)])
    }

    /** Picks a random pose to idle in (the arena's "cow" event). */
    fun startRandomScript() {
        whenFree { setPose(PoseType.entries.random()) }
    }
}
