/*
 * Runs a scene where grandpa chases the pig along a path built from either the waterfall stops or
 * the horse stops. start places him just off one screen edge, faces him across, and queues a run
 * and a spawn at the path end on that side. Each onUpdate plays random pig sounds and keeps the
 * pig visible, facing his way and 200 units ahead of or behind him. chooseIdleAnim only queues
 * FinishState, and dispose hides the pig.
 */
package app.grandpa

import spine.SpineActor
import app.state.FinishState
import app.state.SetAnimation
import app.state.SpawnAction
import chance.Dice
import geom.Point
import kotlin.random.Random
import util.MathUtil
import rs.lib.mp.gl.actor.Actor
import village.direction

class GrandpaPigPursuit : GrandpaBase("grandpa_pig_pursuit") {
    private var nextSoundTime = 0f
    private val random: Dice = Dice(2)
    /**
     * The choice is made on first access, in start, so the path and spawn node use the same list.
     */
    private val pigs: List<Int> by lazy { this.buildPigList() }

    private fun buildPigList(): List<Int> {
        val useWaterfall = this.randomStream.nextBoolean()
        return if (useWaterfall) this.worldContext.waterfallStops else this.worldContext.horseStops
    }

    override fun chooseIdleAnim() {
        this.enqueue(FinishState())
    }

    override fun onAttach() {
        super.onAttach()
        this.getPigActor().onSpineLoaded { _: SpineActor ->
            this.getPigActor().spineObject.setAnimation(0, "run", true)
        }
    }

    private fun getPigActor(): SpineActor {
        return this.worldContext.pig
    }

    override fun dispose() {
        this.getPigActor().setVisible(false)
    }

    override fun start() {
        this.nav = this.worldContext.pathBuilder.createPath(this.pigs)
        this.offset.v[1] = -30.0f
        this.stopActor()
        this.enqueue(SetAnimation("run"))
        // side is -1 or 1; with 1 he starts at screen x 0 and spawns at the last stop.
        val side = this.randomStream.nextInt(2) * 2 - 1
        val globalStart = Point(if (side > 0) 0f else this.landscapeView.stage.renderer.width, 0f)
        var i = 0
        // Each of the five passes projects from the position set by the previous one.
        while (i < 5) {
            val p = this.nav.project(this.actor.getWorldPositionXZ())
            this.actor.setWorldZ(p.v[1] + this.offset.v[1])
            this.actor.setScreenX(this.pixiContainer.globalToLocal(globalStart).v[0])
            i++
        }

        val grandpaActor = this.actor
        grandpaActor.setWorldX(grandpaActor.getWorldX() - side.toFloat() * 240.0f)
        this.direction = MathUtil.directionForSign(side)
        val spawnNode = if (side > 0) this.pigs.last() else this.pigs.first()
        this.enqueue(SpawnAction(spawnNode))
    }

    override fun onUpdate(milliseconds: Long) {
        super.onUpdate(milliseconds)
        if (this.elapsedTime > this.nextSoundTime) {
            val soundIndex = 1 + this.random.roll(5)
            this.soundPlayer.loadAndPlay("pig$soundIndex.ogg")
            // The next pig sound comes 1 to 3 later, since the upper bound of 4 is exclusive.
            this.nextSoundTime = this.elapsedTime + Random.nextInt(1, 4)
        }

        this.getPigActor().setVisible(true)
        this.getPigActor().setDirection(this.actor.getDirection())
        this.getPigActor().setWorldPosition(this.actor.getWorldPosition())
        // Direction 2 puts the pig 200 units to the right of grandpa; any other value puts it 200
        // to the left.
        if (this.direction == 2) {
            val pigActor: Actor = this.getPigActor()
            pigActor.setWorldX(pigActor.getWorldX() + 200.0f)
        } else {
            val pigActor: Actor = this.getPigActor()
            pigActor.setWorldX(pigActor.getWorldX() - 200.0f)
        }
    }

    companion object {
    }
}
