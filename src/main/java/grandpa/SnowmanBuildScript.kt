package grandpa

import app.grandpa.GrandpaBase
import app.state.AnimationCommand
import app.state.FinishState
import app.state.SpawnAction
import app.state.WaitDoorState
import geom.Point

/**
 * Grandpa builds the snowman beside the apple tree: the village snowman ("snowman_spn") stands at
 * node 8 offset (90, -80), and he works just left of it, facing right. Flag 1 places him there
 * directly; otherwise he comes out of the house (stretching in the morning) and walks over. Flag 2
 * shows the finished snowman when he is done. Then he walks home.
 */
class SnowmanBuildScript : GrandpaBase("grandpa_snowman") {

    override fun doStart() {
        super.doStart()
        val spot = Point(40f, -80f)
        if (hasFlag(1)) {
            setPositionToNodeWithOffset(8, spot)
        } else {
            exitHome(1)
            if (getGrandpaState().isMorning()) enqueue(StretchState())
            enqueue(SpawnAction(8, spot))
        }
        setDirection2(2)
        enqueue(AnimationCommand("snowman/start"))
        // Two to four rolling loops, then the head goes on.
        repeat(2 + randomStream.nextInt(3)) { enqueue(AnimationCommand("snowman/roll")) }
        enqueue(AnimationCommand("snowman/finish"))
        addCallback { if (hasFlag(2)) showSnowman() }
    }

    /** Once the building is done the queue runs dry: he walks home through the door and the scene ends. */
    override fun onReset() {
        enqueue(SpawnAction(2))
        enqueue(WaitDoorState())
        enqueue(createHomeEnterState())
        enqueue(FinishState())
    }

    private fun showSnowman() {
        getVillageArena().container.getChildByNameOrNullRecursive("snowman_spn")?.isVisible = true
    }
}
