/*
 * Dog sub-script for a bench visit: it checks that the chosen human runs a bench script, stamps
 * the visit and hands over to a petting behaviour tree.
 */
package app.behavior.scene

import app.grandpa.GrandpaBench
import app.scene.LieDownPetting
import grandma.GrandmaBench
import village.Human
import village.LandscapeScript

/**
 * At the bench: if the human sits there, the dog lies down to be petted (LieDownPetting with the
 * human's bench script); otherwise it ends at once. It ends with the petting.
 */
class BenchAction(private val human: Human) : DogScript() {
    override fun doStart() {
        super.doStart()
        val arena = getVillageArena()
        // Any human other than GRANDPA reads grandma's script.
        val other: LandscapeScript? = if (human == Human.GRANDPA) arena.grandpa.script else arena.grandma.script
        if (other == null || (other !is GrandpaBench && other !is GrandmaBench)) {
            finish()
            return
        }
        // Stamped only when the petting really starts, so a skipped visit leaves getLastVisit
        // unchanged.
        dog.markVisit()
        setBehaviorTree(LieDownPetting(this, other, human))
    }

    // Left with nothing to play (the petting ended with the human's part): the visit ends.
    override fun onReset() = finish()
}
