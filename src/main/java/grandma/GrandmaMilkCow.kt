/*
 * Runs grandma's cow-milking scene as a queue of script commands. onStart either places her at a
 * node or spawns her from offscreen, waits for the cow, turns her to face it and starts a start or
 * milk animation. Each onReset then queues another milk cycle, until rain arrives or more than 10
 * seconds of milking have added up; after that it queues the end, spawn, exit and finish steps.
 * The inner actions share the outer state: milkAmount, rained, the two bucket flags, and the
 * milking flag that pairs each cow_init_milk event with a single cow_finish_milk.
 */
package grandma

import spine.SpineActor
import events.EventBus
import geom.Point
import cow.Cow
import intro.CowScript
import rs.lib.mp.spine.SpineObject
import app.state.FinishState
import app.state.ScriptCommand
import app.state.SpawnAction
import app.state.WaitDoorState
import util.MathUtil
import kotlin.math.exp
import village.direction

class GrandmaMilkCow : GrandmaActivity("grandma_milk_cow"), EventBus.EventListener {
    companion object
    /**
     * The node grandma stands at. onStart resets it to 25, and only the flagged instant_milk case
     * moves it to 18.
     */
    var milkNode: Int = 25
        private set
    /**
     * Set by the rain event and read in onReset to end milking early.
     */
    private var rained = false
    /**
     * Seconds spent in milk actions, summed from each update's dt.
     */
    private var milkAmount: Float = 0.0f
    /**
     * These hold the last requested state of the hand-held bucket attachment, so repeated calls to
     * the setters do nothing.
     */
    private var bucketLowered = false
    private var bucketRaised = false
    /**
     * True from cow_init_milk until the first cow_finish_milk, so the finish event is posted at
     * most once, either from the end animation or from onExit.
     */
    private var milking = false
    private lateinit var bucketActor: SpineActor

    // x is refreshed on every read, it depends on the node in milkNode
    var bucketPos = Point(0f)
        get() {
            field.x = if (milkNode == 18) -100f else -150f
            return field
        }
        private set
    private var variant: String? = null
    private val bucketSpine: SpineObject
        get() = bucketActor.spine
    /**
     * Indices 0-1 are start, 2-3 milk and 4-5 end, for tracks 1 and 2; for example animName(2,
     * "end") gives "milk/end2".
     */
    private val animNames = arrayOf(
        animName(1, "start"),
        animName(2, "start"),
        animName(1, "milk"),
        animName(2, "milk"),
        animName(1, "end"),
        animName(2, "end"))

    /**
     * This is 1 or 2. animName adds the "2" suffix only for 2, which the instant_milk variant
     * passes itself.
     */
    private val milkTrack = randomStream.nextInt(2) + 1

    override fun onScriptPrepared() {
        super.onScriptPrepared()

        // The separate bucket skeleton begins on its empty animation with 0.25 s mixing; later the
        // filling and full animations play on it through bucketSpine.
        bucketActor = loadSkeleton("bucket", "empty", 1f, lambda@{
            it.spine.setDefaultMix(0.25f)
            it.spine.setAnimation(0, "empty", false)
            return@lambda
        })

        // The flag is raised before the event is posted, so onExit can send the matching finish.
        cow.addOnReady {
            cow.setPose(2)
            milking = true
            taskQueue.post(EventBus.Event("cow_init_milk", this, puid))
        }
    }

    fun onEvent(e: EventBus.Event) {
        if (e.name == "rain") {
            rained = true
        }
    }


    override fun onStart() {
        spineActor.setActive(true)
        milkNode = 25
        bucketPos.y = -1f

        // Flag 1 starts her already at the node, facing direction 2. Otherwise she is hidden,
        // waits for the cow, spawns from offscreen and waits for the door state.
        if (hasFlag(1)) {
            direction = 2
            if (variant == "instant_milk") {
                milkNode = 18
                bucketPos.y = 0f
            }
            // bucketPos.x is read after milkNode is set, so it is -100 for 18 and -150 otherwise.
            setPositionToNode(milkNode, bucketPos.x, bucketPos.y)
        } else {
            displayActor.visible = false
            enqueue(WaitCowAction())
            setPhase(2)
            // milkNode is always 25 here, so the spawn point copies x -150.
            val spawn = SpawnAction(milkNode, Point(bucketPos.x, bucketPos.y), true)
            spawn.setFromOffscreen(true)
            enqueue(spawn)
            enqueue(WaitDoorState())
        }

        // instant_milk skips the start animation: it milks on track 2 at once with the bucket
        // raised. The normal path plays start on the random track with the bucket lowered.
        if (variant == "instant_milk") {
            enqueue(WaitCowAction())
            enqueue(TurnToCowAction())
            enqueue(MilkAction("milk", 2))
            setBucketLowered(false)
            setBucketRaised(true)
        } else {
            enqueue(TurnToCowAction())
            enqueue(MilkAction("start", milkTrack))
            setBucketLowered(true)
        }

        taskQueue.listen("rain", this)
    }



    /**
     * The cast is unchecked, so delivering anything other than an EventBus.Event throws
     * ClassCastException.
     */
    override fun onEvent(event: Any) = onEvent(event as EventBus.Event)

    /**
     * Removes the bucket attachment and disposes the bucket skeleton, then sends cow_finish_milk
     * only if the end animation did not already send it.
     */
    override fun onExit() {
        setBucketLowered(false)
        bucketActor.dispose()
        if (milking) {
            milking = false
            taskQueue.post(EventBus.Event("cow_finish_milk", this))
        }
        taskQueue.forget("grandma_milking")
        taskQueue.unlisten(this)
    }

    override fun resolveWalkAnim(walkAnim: String, forward: Boolean): String? {
        // For end animations, forward resolves to rotation/0 and backward to null; every other
        // animation is left to the parent.
        if (walkAnim == animNames[4] || walkAnim == animNames[5]) {
            if (forward) return "rotation/0"
            return null
        }
        return super.resolveWalkAnim(walkAnim, forward)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Start animations cut in with no blend.
        if (setOf(animNames[0], animNames[1]).contains(next)) {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun onReset() {
        // At exactly 10 s the condition still holds and milking goes on; 10.01 s or rain switches
        // to the end sequence.
        if (!rained && !(milkAmount > 10)) {
            if (variant == "instant_milk") {
                enqueue(MilkAction("milk", 2))
            } else {
                enqueue(MilkAction("milk", milkTrack))
            }

        } else {
            enqueue(MilkAction("end", milkTrack))
            enqueue(SpawnAction(2))
            enqueue(WaitDoorState())
            enqueue(createExitAction())
            enqueue(FinishState())
        }
    }


    fun setVariant(n: String?) {
        variant = n
    }

    /**
     * Both setters use the same "bucket" attachment name and remove any existing one before adding
     * theirs. Raised uses index 3 with y offset 30, lowered uses index 1 with y offset -30.
     */
    private fun setBucketRaised(raised: Boolean) {
        if (bucketRaised == raised) return
        bucketRaised = raised

        if (bucketRaised) {
            spineActor.removeSpine("bucket")
            spineActor.addSpine("bucket", "bucket")
            spineActor.moveSpine(0, 3, "bucket", null, 0f, 1f, Point(0f, 30f))
        } else {
            spineActor.removeSpine("bucket")
        }
    }

    private fun setBucketLowered(lowered: Boolean) {
        if (bucketLowered == lowered) return
        bucketLowered = lowered

        if (bucketLowered) {
            spineActor.removeSpine("bucket")
            spineActor.addSpine("bucket", "bucket")
            spineActor.moveSpine(0, 1, "bucket", null, 0f, 1f, Point(0f, -30f))
        } else {
            spineActor.removeSpine("bucket")
        }
    }

    /**
     * Track 2 appends "2": animName(2, "milk") is "milk/milk2" and animName(1, "milk") is
     * "milk/milk".
     */
    fun animName(i: Int, name: String): String {
        return "milk/" + if (i == 2) name + "2" else name
    }


    /**
     * Plays one milk animation phase on grandma's track 0 and attaches that phase's event handler.
     * While the phase runs it also drives milkAmount, the bucket skeleton and her position.
     */
    inner class MilkAction(private val animName: String, private val track: Int) : ScriptCommand() {
        override val type = "action"

        override fun start() {
            val entry = trackQueue.playAnimation(0, animName(track, animName), false)

            when (animName) {
                "milk" -> {
                    // Listeners are attached only when playAnimation returned an entry.
                    if (entry != null) {
                        entry.listener = lambda@{ _, trackIndex, _, name ->
                            onMilkSoundEvent(trackIndex, name)

                        }
                    }
                }
                "start" -> {
                    villageLandscape.clock().setGmtTimestamp("cow_milking_timestamp")

                    // The lowered bucket is removed here; the raised one appears when the
                    // animation fires its on event.
                    setBucketLowered(false)
                    if (entry != null) {
                        entry.listener = lambda@{ _, _, _, name ->
                            onBucketOnEvent(name)
                        }
                    }
                }
                "end" -> {
                    if (entry != null) {
                        entry.listener = lambda@{ _, _, _, name ->
                            onBucketOffEvent(name)
                        }
                    }
                }
            }
        }

        override fun update(dt: Float) {
            if (animName == "milk") {
                // This running total is what onReset compares against 10.
                milkAmount = milkAmount + dt
            }
            runDelayed(0, dt, lambda@ {
                playPhaseAnim()
            })

            if (animName == "start") {
                var dx = 80f
                if (cow.direction == 2) {
                    dx = -80f
                }

                // Ease toward the spot beside the cow
                val worldX = displayActor.worldX
                val target = cow.worldX + dx
                // The remaining gap shrinks by a factor of e^-dt. For example, with worldX 200 and
                // a target of 180, dt 1 gives 180 + 20·0.368 ≈ 187.4.
                displayActor.worldX = target + (worldX - target) * exp(-dt * 1f)
            }
        }

        private fun playPhaseAnim() {
            if (animName == "end") {
                // The end phase turns her away and puts the lowered bucket back, with the bucket
                // skeleton showing full.
                direction = MathUtil.opposite(direction)
                setBucketLowered(true)
                bucketSpine.setAnimation(0, "full", false)

            } else if (animName == "start") {
                val entry = bucketSpine.setAnimation(0, "filling", false)
                // The time scale is trackDuration/10, so filling lasts 10 s whatever its length; a
                // 2 s animation gets a scale of 0.2.
                entry.setTimeScale(entry.trackDuration / 10f)
            }
        }

        private fun onMilkSoundEvent(trackIndex: Int, name: String) {
            // Only milk events on track index 5 play a sound, picking one of milking_1 to
            // milking_3 at random.
            if (trackIndex != 5) return

            if (name == "milk") {
                val i = randomStream.nextInt(3) + 1
                val sound = pathing.createSound("milking_$i.ogg")
                pathing.playCreatedSound(sound)
            }
        }


        private fun onBucketOnEvent(name: String) {
            if (name == "on") {
                setBucketRaised(true)
            }
        }

        private fun onBucketOffEvent(name: String) {
            if (name == "off") {
                setBucketRaised(false)
            }

            // This runs for every end-animation event, not only off; the flag keeps the post to
            // one.
            if (milking) {
                milking = false
                taskQueue.post(EventBus.Event("cow_finish_milk", this@GrandmaMilkCow))
            }
        }
    }


    /**
     * Polls on each update and finishes once the cow skeleton is loaded and its script is a ready
     * CowScript.
     */
    inner class WaitCowAction : ScriptCommand() {
        override val type: String = "waitCow"

        override fun start() {
        }

        override fun update(dt: Float) {
            val script = cowScript
            if (!cow.spine.isLoaded || script == null || !script.isReady()) return
            finish()
        }

    }


    inner class TurnToCowAction : ScriptCommand() {
        override val type = "turnToCow"
        override fun start() {
            // She turns only if her facing differs from the cow's. After the walk/0 transition,
            // the finish is posted to the landscape loop instead of being called inside the
            // callback.
            if (cow.direction != direction) {
                direction = MathUtil.opposite(direction)
                playTransition(true, "walk/0", { turnAfterWalk(this) })
            } else {
                finish()
            }
        }

        private fun turnAfterWalk(cmd: TurnToCowAction) {
            landscapeView.loop.post { finishTurn(cmd) }
        }

        private fun finishTurn(cmd: TurnToCowAction) {
            cmd.finish()
        }


        /**
         * Every finish, immediate or after turning, sends grandma_milking as a remote event;
         * onExit forgets that event.
         */
        override fun finish() {
            taskQueue.post(EventBus.Event("grandma_milking", this@GrandmaMilkCow, isRemote = true))
            super.finish()
        }

    }


    private val cow: Cow
        get() = worldContext.cow

    private val cowScript: CowScript?
        get() = cow.script as? CowScript


}
