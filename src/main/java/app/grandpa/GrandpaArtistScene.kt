/*
 * Runs one artist character through a scripted outing in two variants. Variant 0 paints a summer
 * tree. Variant 1 hands control to a MonaLisaArtist behavior tree when the main character replies
 * 1 to its interaction request. setup fixes the variant and the start node and offset, then either
 * places the actor directly or queues spawn actions. scheduleScript ends any running tree and
 * queues the painting clips, a move, a door wait, home entry and finish. The animation overrides
 * pick walk clips by angle, direction and variant, set their speed, and remove blend time at
 * chosen clip boundaries.
 */
package app.grandpa

import app.scene.DualActorScript
import app.scene.MonaLisaArtist
import app.state.FinishState
import app.state.MoveAction
import app.state.ScriptCommand
import app.state.SpawnAction
import app.state.WaitDoorState
import anim.AnimationTrack
import names.AnimationNames
import events.EventBus
import geom.Point
import rs.core.p
import platform.Platform
import util.MathUtil
import village.direction

class GrandpaArtistScene(private var variant: Int) : GrandpaBase("grandpa_artist"),
    EventBus.EventListener {

    /**
     * Last value received from the main character's interaction_response. Zero means no reply, and
     * setup checks it right after posting its request.
     */
    private var interactionResponse = 0
    /**
     * Set while the action just begun is "artist/monalisa/start", so the next ArtistAction to
     * begin turns the actor around.
     */
    private var pendingStart = false

    fun handleInteraction(event: EventBus.Event) {
        if (Platform.isDebug && isDebugMode) {
            p("===" + actor.name + ".onEvent(" + event.type + ")")
        }
        if (event.type == "interaction_response") {
            // checkNotNull throws IllegalStateException when the event carries no sender. Replies
            // from any actor other than the main character are ignored.
            val sender = checkNotNull(event.sender)
            if (sender.actor == worldContext.mainCharacter) {
                interactionResponse = event.value
                if (interactionResponse == 1) {
                    behaviorTree = MonaLisaArtist(this, sender, DualActorScript.StartMode.NONE)
                }
            }
        }
    }

    /** The artist clip command under the name MonaLisaArtist uses. */
    fun ArtistAnim(actionId: String): ArtistAction = ArtistAction(actionId)

    /**
     * Plays one named clip on track 0 and stops the actor's motion when it begins. tick only
     * forwards the frame delta through advance(0, delta).
     */
    inner class ArtistAction(private val actionId: String) : ScriptCommand() {
        private val label = "action($actionId)"
        override fun getDescription(): String = label

        override fun tick(delta: Float) {
            advance(0, delta)
        }

        override fun begin() {
            // Clearing all three velocity components keeps the clip in place instead of carrying
            // leftover walk motion.
            val velocity = movement.velocity
            velocity.components[0] = 0.0f
            velocity.components[1] = 0.0f
            velocity.components[2] = 0.0f
            if (pendingStart) {
                pendingStart = false
                direction = MathUtil.opposite(direction)
            }
            // Runs after the check above, so the flag set by "artist/monalisa/start" is used by
            // the next action to begin, which flips direction once. Swapping the two steps would
            // clear the flag in the same action that set it.
            pendingStart = actionId == "artist/monalisa/start"
            trackQueue.setAnimation(0, actionId, false)
        }
    }

    override fun onEvent(event: Any) {
        // The cast throws ClassCastException for anything that is not an EventBus.Event.
        handleInteraction(event as EventBus.Event)
    }

    override fun scheduleScript() {
        val tree = behaviorTree
        // An unfinished tree is finished before the reference is dropped, so it stops acting
        // before the queued commands run.
        if (tree != null && !tree.isDone) {
            val tree1 = behaviorTree
            if (tree1 != null) {
                tree1.finish()
            }
        }
        behaviorTree = null
        if (variant == 0) {
            enqueue(ArtistAction("artist/start"))
            // For each i from 0 to 5, an idle clip is added first when nextInt(3) rolls 0 (one
            // chance in three), and the paint clip is always added. This puts 6 to 12 clips
            // between start and finish. For example, i=2 with a roll of 0 queues idle_ then paint_
            // for that step.
            for (i in 0 until 6) {
                if (randomStream.nextInt(3) == 0) {
                    enqueue(ArtistAction(summerTreeIdle[i]))
                }
                enqueue(ArtistAction(summerTreePaint[i]))
            }
            enqueue(ArtistAction("artist/summer_tree/finish"))
        }
        enqueue(MoveAction(2, MoveAction.MoveType.MOVE))
        enqueue(WaitDoorState())
        val homeEnter = GrandpaActor.HomeEnterState(grandpa)
        // Home entry cannot be interrupted. Its track pairs a variant-specific home_in clip with
        // "artist/home_in".
        homeEnter.setInterruptible(false)
        // Only variant 1 uses the monalisa clip. Variant 0, including a fallback from setup, uses
        // the summer tree one.
        val track: AnimationTrack = if (variant == 1) {
            AnimationTrack("artist/monalisa/home_in", "artist/home_in")
        } else {
            AnimationTrack("artist/summer_tree/home_in", "artist/home_in")
        }
        homeEnter.setAnimation(track)
        enqueue(homeEnter)
        enqueue(FinishState())
    }

    override fun setup() {
        setSpeedScale(1.2f)
        setSpeedVariance(0.1f)
        // Walk clips get a speed derived from the actor, and every other clip receives NaN from
        // computeWalkSpeed.
        spineActor.traceLayer = { name, speed -> computeWalkSpeed(name, speed) }
        if (variant == 1) {
            taskQueue.subscribe("interaction_response", this)
            taskQueue.post(EventBus.Event("interaction_request", this, flags))
            // With neither flag 2 nor a reply, variant 1 drops to 0. This changes the start point
            // below and the clips chosen later.
            if (!hasFlag(2) && interactionResponse == 0) {
                variant = 0
            }
        }
        val x: Double
        val node: Int
        // Variant 1 starts at node 7 with offset (-100, -20). Otherwise the actor starts at node
        // 46 with offset (0, 0).
        if (variant == 1) {
            x = -100.0
            node = 7
        } else {
            x = 0.0
            node = 46
        }
        val point = Point(x.toFloat(), (if (variant == 1) -20.0 else 0.0).toFloat())
        // With flag 1 already set, the actor is placed at once facing direction 1 and nothing is
        // queued. Otherwise the flag is set and the actor enters through spawn actions, with
        // variant 1 queuing SpawnAction(9) first.
        if (hasFlag(1)) {
            direction = 1
            setPositionToNodeWithOffset(node, point)
            return
        }
        setFlag(1)
        if (variant == 1) {
            enqueue(SpawnAction(9))
        }
        enqueue(SpawnAction(node, point, true))
    }

    override fun updateTime(time: Long) {
        super.updateTime(time)
    }

    /**
     * Non-walk modes use the base class. Example: approaching at angle 10 with direction 0 in
     * variant 1 gives "artist/monalisa/walk2". Leaving at angle 30 in variant 0 gives
     * "artist/diagonal_walk_from_45".
     */
    override fun selectAnimation(angle: Float, approaching: Boolean): String {
        val animName: String
        if (spineActor.movementMode() != "walk") {
            return super.selectAnimation(angle, approaching)
        }
        animName = "artist/walk"
        return if (approaching) {
            if (angle < 20.0f) {
                if (direction != 1) {
                    if (variant == 1) "artist/monalisa/walk2" else "artist/summer_tree/walk2"
                } else {
                    animName
                }
            } else {
                "artist/diagonal_walk_45"
            }
        } else {
            if (angle < 20.0f) {
                animName
            } else if (variant == 1) {
                "artist/monalisa/diagonal_walk_from_45"
            } else {
                "artist/diagonal_walk_from_45"
            }
        }
    }

    override fun getExitTransition(type: Int): AnimationTrack {
        // Only type 1 has an exit track, and any other type throws IllegalArgumentException.
        if (type == 1) {
            return AnimationTrack("artist/home_out", "artist/home_out")
        }
        throw IllegalArgumentException("Failed requirement.")
    }

    override fun getAnimationSpeed(track: Int, name: String): Float {
        // Walk clips play at the actor's approachFactor instead of the base speed.
        if (isWalkAnimation(name)) {
            return spineActor.approachFactor
        }
        return super.getAnimationSpeed(track, name)
    }

    private fun computeWalkSpeed(name: String, speed: Float): Float {
        // Also matches "artist/monalisa/walk2", which isWalkAnimation leaves out. That clip
        // therefore gets a computed trace speed here, but base playback speed in
        // getAnimationSpeed.
        if (isWalkAnimation(name) || name == "artist/monalisa/walk2") {
            return spineActor.onAIStopped() * spineActor.approachFactor
        }
        return Float.NaN
    }

    /**
     * Five of the six clip names selectAnimation can return in walk mode; the monalisa walk2 clip
     * is the one not listed.
     */
    private fun isWalkAnimation(name: String): Boolean {
        return name == "artist/walk" ||
            name == "artist/summer_tree/walk2" ||
            name == "artist/diagonal_walk_45" ||
            name == "artist/monalisa/diagonal_walk_from_45" ||
            name == "artist/diagonal_walk_from_45"
    }

    override fun registerListener() {
        // Removes this scene from taskQueue, undoing the subscription made in setup for variant 1.
        taskQueue.unsubscribe(this)
    }

    /**
     * Each listed pair cuts with zero blend time, and every other pair uses the base class time.
     * For example, "artist/summer_tree/finish" to "artist/summer_tree/walk2" gives 0, while
     * "artist/summer_tree/finish" to "artist/walk" falls through to super.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == "" && next == "artist/start") {
            return 0.0f
        }
        if (next == "artist/home_out") {
            return 0.0f
        }
        if (next == "artist/summer_tree/home_in" || next == "artist/monalisa/home_in") {
            return 0.0f
        }
        if (cur == "artist/summer_tree/finish" && next == "artist/summer_tree/walk2") {
            return 0.0f
        }
        if (cur == "artist/monalisa/finish" && next == "artist/monalisa/diagonal_walk_from_45") {
            return 0.0f
        }
        if (cur == "artist/summer_tree/finish" && next == "artist/diagonal_walk_from_45") {
            return 0.0f
        }
        if (cur == "artist/monalisa/start") {
            return 0.0f
        }
        if (cur == "artist/monalisa/finish" || next == "artist/monalisa/finish") {
            return 0.0f
        }
        return super.getTransitionTime(cur, next)
    }

    companion object {
        /**
         * scheduleScript indexes these sets at 0 through 5, so each needs at least six entries.
         */
        private val summerTreePaint = AnimationNames.sequence("artist/summer_tree/paint_", 6, 1)
        private val summerTreeIdle = AnimationNames.sequence("artist/summer_tree/idle_", 6, 1)
        /**
         * These two sets are public and are also returned, crosswise, by paintAnims and idleAnims.
         */
        val monalisaPaint: Array<String> = AnimationNames.sequence("artist/monalisa/paint_", 6, 1)
        val monalisaIdle: Array<String> = AnimationNames.sequence("artist/monalisa/idle_", 7, 1)

        // MonaLisaArtist plays "paint" always and at index 6, and "idle" by chance at 0..5: that is
        // the 7-clip idle set and the 6-clip paint set, so its two names map crosswise.
        fun paintAnims(): Array<String> = monalisaIdle

        fun idleAnims(): Array<String> = monalisaPaint
    }
}
