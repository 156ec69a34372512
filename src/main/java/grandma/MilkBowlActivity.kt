/*
 * Walks grandma from the house to the bowl node, sets down or removes the cat's milk bowl there,
 * then walks her home. The bowl is marked busy from doStart until the callback at the bowl.
 * doFinish clears busy again, so a run that ends before reaching the bowl does not leave it
 * marked.
 */
package grandma

import app.state.GoneState
import app.state.SetAnimation
import app.state.SpawnAction
import app.state.WaitDoorState

/**
 * Grandma takes the cat's milk bowl out ("take_out") or brings it in ("take_in"): she leaves the house, walks to
 * the bowl's place in the backyard (node 11), sets it down or picks it up, and walks home.
 */
class MilkBowlActivity(private val mode: String) : GrandmaActivity("grandma_milk_bowl") {
    override fun doStart() {
        super.doStart()
        val bowl = getVillageArena().milk
        bowl.busy = true
        exitHome(startDirection)
        enqueue(SetAnimation("walk"))
        enqueue(SpawnAction(BOWL_NODE))
        addCallback {
            // Any mode other than "take_out" removes the bowl.
            if (mode == "take_out") bowl.ensureBowl() else bowl.removeBowl()
            bowl.busy = false
        }
        enqueue(SpawnAction(2))
        enqueue(WaitDoorState())
        enqueue(createHomeEnterState())
        enqueue(GoneState())
    }

    override fun doFinish() {
        getVillageArena().milk.busy = false
        super.doFinish()
    }

    companion object {
        private const val BOWL_NODE = 11
    }
}
