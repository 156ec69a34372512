package app.walk

import platform.Platform
import app.state.FinishState
import app.state.SetAnimation
import app.state.SpawnAction
import village.DebugDestinationActor
import village.ScriptSpineActor
import village.ScriptTarget
import village.WalkTarget
import village.ActivityResult
import geom.Point

/**
 * Walks the character to the target, or places it there directly when flag bit 0 is set. Either
 * way it then hands off to the target's own script, if the target has one.
 */
class GoTargetActivity(private val target: WalkTarget) : SceneHelper("goTarget") {

    private var flipped = false
    private var walkAnimation: String = "walk"
    private var attached = Platform.isDebug


    private val sprite: DebugDestinationActor by lazy { createSprite() }

    private fun createSprite(): DebugDestinationActor {
        return DebugDestinationActor(villageLandscape)
    }

    // Bit 0 of the flags: skip walking and put the actor straight at the target
    private fun isPlacedDirectly(): Boolean {
        return (flags() and 1u) != 0u
    }

    private fun deliverTarget() {
        delivered = true
        val target = this.target
        // A target that is not a ScriptTarget has no follow-up action, so only the run is started.
        if (target !is ScriptTarget) {
            startRun()
            return
        }
        val actor = target.createFor(character)
        // The flags are copied only onto a ScriptSpineActor, so its script sees the same placement
        // bit.
        if (actor is ScriptSpineActor) {
            actor.setFlags(flags())
        }

        startAction(actor)
        startRun()
    }

    override fun onEvent(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    // Set once the target has been handed on.
    private var delivered = false

    // The queue ran dry: after the walk the target is handed on; once its script has ended too,
    // this walk is over.
    override fun onResume() {
        if (delivered) enqueue(FinishState()) else deliverTarget()
    }

    override fun detachSprite() {
        sprite.parent?.removeChild(sprite)
    }

    override fun execute() {
        if (isPlacedDirectly()) {
            if (!spineActor.isIdle()) {
                stopActor()
            }
            sceneActor().setWorldPositionXZ(target.getPosition(this))
            // A direction of 0 keeps the actor's current facing.
            if (target.direction != 0) {
                sceneActor().setDirection(target.direction)
            }
            deliverTarget()
        } else {
            enqueue(SetAnimation(walkAnimation))
            if (!spineActor.isIdle()) startAt()
            val spawn = SpawnAction(target.nodeId, Point(target.xOffset, target.zOffset)).apply {
                isFlipped = flipped
                isEnabled = target.isEnabled
                isPlaced = target.isPlaced
                direction = target.direction
            }
            // A target without a node gives its own position (x and z, or x and its level); one
            // without a position leaves the actor where it stands, as WalkTarget.applyTo does.
            if (target.nodeId == -1) spawn.setTargetPoint(if (target.hasPosition) target.getPosition(this) else Point(spineActor.worldX, spineActor.worldZ))
            enqueue(spawn)
            // The destination marker is shown only when Platform.isDebug was set at construction.
            if (attached) {
                sceneActor().requireParent().addChild(sprite)
                // A nodeId of -1 means the raw x/z are used. Otherwise the position is the node
                // position plus the offsets, with z one further. For example, node (100, 20) with
                // offsets (5, 3) gives (105, 24).
                val position = if (target.nodeId != -1) {
                    val n = nav.node(target.nodeId).position()
                    Point(n.coordinates[0] + target.xOffset, n.coordinates[1] + target.zOffset + 1f)
                } else {
                    Point(target.x, target.z)
                }
                sprite.setWorldPositionXZ(position)
            }
        }
    }

    /** Runs once when this walk script has finished. */
    var onFinishCallback: (() -> Unit)? = null
    private var exclusive = false

    /** While exclusive, the walking actor turns down every other activity. */
    fun setExclusive(value: Boolean) {
        exclusive = value
    }

    override fun getActivityResult(activityId: String): ActivityResult {
        if (exclusive) return ActivityResult.REJECT
        return super.getActivityResult(activityId)
    }

    override fun doFinish() {
        super.doFinish()
        onFinishCallback?.invoke()
    }

    override fun setFlipped(value: Boolean) {
        this.flipped = value
    }

}
