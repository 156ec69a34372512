/*
 * Scripts a grandpa doing pull-ups on a tree branch. onStart places him at node 8 facing 1 and,
 * once the pull-up Spine actor has loaded, attaches the character to its "behind_trunk" slot. Each
 * PullUpAnimationAction plays the same animation on the character and on the pull-up actor,
 * keeping the two in step. onQueueEmpty queues the whole routine once and then sends him home.
 */
package app.grandpa

import spine.SpineActor
import app.state.AnimationCommand
import app.state.FinishState
import app.walk.GoTargetActivity
import action.ActionContext
import util.RandomUtil
import choice.TrackSequence
import village.GoHouseScript
import village.ScriptTarget

class GrandpaPullupsScene : GrandpaBase("grandpa_pullups") {
    override fun onQueueEmpty() {
        val failNum = TrackSequence(arrayOf(0.5f to 0, 0.2f to 1, 0.1f to 2, 0.05f to 3)).pick()
        // The range is inclusive, so there is always at least one failed start; for example,
        // failNum 2 gives three.
        for (i in 0..failNum) {
            enqueue(PullUpAnimationAction("pull_up/start_fail"))
        }
        enqueue(PullUpAnimationAction("pull_up/start"))
        // The range is inclusive, so a random value of 5 queues six repetitions.
        for (l in 0L..RandomUtil.randomBetween(2L, 20L)) {
            enqueue(PullUpAnimationAction("pull_up/default"))
        }
        enqueue(PullUpAnimationAction("pull_up/fail"))
        enqueue(PullUpAnimationAction("pull_up/end"))
        // On finish the character is detached without the hasChild check that detachFromTrunk
        // makes.
        doOnFinish { clearTarget() }
        val goHouse = GoHouseScript()
        goHouse.setImmediate(true)
        runActivity(GoTargetActivity(goHouse))
        enqueue(FinishState())
    }

    override fun onStart() {
        setFacing(1)
        setNode(8, 0f, -1f)
        getPullupActor().whenLoaded { attachToTrunk() }
    }

    private fun detachFromTrunk() {
        if (getPullupActor().hasChild(getCharacterActor())) {
            getPullupActor().detachChild(getCharacterActor())
        }
    }

    private fun attachToTrunk() {
        getPullupActor().attachChild(getCharacterActor(), "behind_trunk", "behind_trunk")
    }

    private fun clearTarget() {
        getPullupActor().detachChild(getCharacterActor())
    }

    fun getPullupActor(): SpineActor {
        return getScene().getPullupActor()
    }

    override fun onDispose() {
        // Detaches only after the actor has loaded, and only if the character is still its child.
        getPullupActor().whenLoaded { detachFromTrunk() }
    }

    inner class PullUpAnimationAction(private val animName: String) : AnimationCommand(animName) {
        override fun start() {
            super.start()
            getPullupActor().getSpineObject().setAnimation(animName)
        }
    }

    /**
     * A placed target at node 8 with z offset -1; each createAction call returns a new
     * GrandpaPullupsScene.
     */
    class PullUpsActor : ScriptTarget() {
        init {
            setNodeId(8)
            setZOffset(-1f)
            setPlaced(true)
        }

        override fun createAction(spineActor: SpineActor): ActionContext {
            return GrandpaPullupsScene()
        }
    }

    companion object
}
