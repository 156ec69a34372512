/*
 * Drives a grandpa-and-dog sausage and petting scene at one of four bench spot kinds. The dog's
 * current spot kind and a variant of 1 or 2 choose the navigation node, facing and offsets.
 * Subclasses fill buildGrandpaScript and buildDogScript from the protected run…Phase helpers,
 * which queue animations, moves and callbacks onto an actor, and the two sides take turns by step
 * parity. Queued callbacks set the dog's depth to one below, one above or exactly at the spot's Z
 * around the sausage steps. A sausage prop made at construction is shown and hidden by these steps
 * and by onStop. FollowerFactory, GoFactory and DogWalkAction read variant and spot positions once
 * at construction.
 */
package app.scene

import app.walk.GoTargetActivity
import spine.SpineActor
import spot.SpotType
import village.GoHouseScript
import village.ScriptSpineActor
import village.ScriptTarget
import village.SpineActorTarget
import village.WalkTarget
import village.createSausage
import village.playSound
import village.animal.script.GoTargetScript
import village.animal.script.PoseType
import kotlin.random.Random
import util.MathUtil
import app.state.AnimationCommand
import app.state.DogEatFlag
import app.state.GoneState
import app.state.MoveAction
import app.state.SetAnimation
import app.state.StopAction
import app.behavior.scene.Dog
import app.behavior.scene.DogScript
import village.animal.script.PoseCommand
import command.ScriptCommandFollow
import geom.Point
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBase
import action.ActionContext

abstract class PetActivity(val activityId: String, @get:JvmName("grandpaActor") val grandpa: GrandpaActor, @get:JvmName("dogValue") val dog: Dog) : VillageActivity(grandpa, dog) {
    /**
     * Distance the dog walks from the spot node, signed by directionSign(variant); read only when
     * a DogWalkAction is constructed.
     */
    @set:JvmName("walkDistanceValue")
    var walkDistance = 0f
    /**
     * Starts at 1; pickRandomVariant sets 1 or 2. In spotNodeId a value of 2 picks the first node
     * of each pair, and any other value picks the second.
     */
    var variant = 1
        private set
    /**
     * When true, runFirstPhase adds the asking step and runThirdPhase adds a one-second wait.
     */
    private var firstVisit = false
    private var stopped = false
    /**
     * Shown by the sausage-end update and positionSausagePlate; hidden by onStop.
     */
    private val sausageActor: SpineActor
    /**
     * Re-read from the dog on every access, so a spot change on the dog changes every later node,
     * X and Z lookup.
     */
    val spotKind: SpotType.BenchSpot
        get() = dog.currentSpotKind()
    val spotType: SpotType
        get() = villageSystem().spotFor(spotKind)

    /**
     * Hides the sausage and mutes the dog even if the stop lands mid-eating.
     */
    override fun onStop() {
        super.onStop()
        sausageActor.setVisible(false)
        dog.setSoundOff(true)
    }

    private fun addAskingStep(s: ScriptSpineActor) {
        s.enqueue(SetAnimation())
        s.playAnim("grandpa/stick_play/asking")
    }

    private fun addSausageEating(s: ScriptSpineActor) { // first part
        s.enqueue(SetAnimation())
        s.enqueue(AnimationCommand("grandpa/eat/big_sausage_start"))
        s.enqueueCallback {
            dog.setSoundOff(false)
            dog.sprite().setAttachment("mouth", "Dog_profile/sausage_1")
        }
        val action = AnimationCommand("grandpa/eat/big_sausage_end")
        // Track 0's time is turned into a frame at 30 per second. For example, 0.5 s is frame 15,
        // which shows the sausage with sound on, and 0.7 s is frame 21, which hides it and mutes
        // the dog. checkNotNull throws when track 0 is empty.
        action.setOnUpdate {
            val entry = checkNotNull(s.spineActor().tracks()[0])
            val frame = (entry.getTrackTime() * 30f).toInt()
            sausageActor.setVisible(frame < 20)
            dog.setSoundOff(frame >= 20)
        }
        s.enqueue(action)
    }

    /**
     * Steps are queued in order: the optional asking step, the sausage eating, then the walk to
     * the petting spot.
     */
    protected fun runFirstPhase(s: ScriptSpineActor) {
        if (firstVisit) {
            addAskingStep(s)
        }
        addSausageEating(s)
        addWalkToPet(s)
    }

    private fun addWalkToPet(s: ScriptSpineActor) {
        s.enqueue(SetAnimation())
        s.enqueue(SetAnimation("walk"))
        // The target is the spot node shifted 120 units along directionSign(variant), so the two
        // variants approach from opposite sides.
        val action = MoveAction(spotNodeId(), Point(MathUtil.directionSign(variant) * 120f, 0f))
        action.setFlag(true)
        action.setSkip(true)
        s.enqueue(action)
        // Runs after the move, placing the dog one below the spot's Z before the petting
        // animation.
        s.enqueueCallback { dog.setWorldZ(spotZ() - 1f) }
        s.playAnim("human/pet/pet_1")
    }

    /**
     * For example, BENCH with variant 2 gives node 45 and with variant 1 gives 25. A spot kind
     * outside the four gives 0.
     */
    protected fun spotNodeId(): Int {
        val spotKind = spotKind
        if (spotKind == SpotType.BenchSpot.ROAD) {
            return if (variant == 2) 23 else 1
        } else if (spotKind == SpotType.BenchSpot.TREE) {
            return if (variant == 2) 8 else 49
        } else if (spotKind == SpotType.BenchSpot.BENCH) {
            return if (variant == 2) 45 else 25
        } else if (spotKind == SpotType.BenchSpot.BACKYARD) {
            return if (variant == 2) 11 else 30
        }
        return 0
    }

    fun spotPositionX(): Float {
        // Takes the node's first coordinate; GoFactory uses the second coordinate as the node's
        // depth.
        return navGraph().node(spotNodeId()).position().coords()[0]
    }

    fun spotZ(): Float {
        return villageSystem().spotFor(spotKind).getZ()
    }

    /**
     * Depth changes are queued as callbacks, so they happen in turn with the animations instead of
     * when the phase is built.
     */
    protected fun runSecondPhase(s: ScriptSpineActor) {

        // 2.1 in front
        s.enqueueCallback { moveInFront() }

        // 2.2 sosiska turn
        addSosiskaTurn(s)

        // 2.3 go back in depth
        s.enqueueCallback { resetDepth() }
    }

    protected fun runIdleTask(s: DogScript) {
        val flags = s.flags()
        // If bit 0 of the flags is set, nothing is queued and the dog stays where it is.
        if ((flags and 1u) == 0u) {
            s.enqueueWait(1000L)
            s.setState(PoseType.STAND)
            s.enqueue(SetAnimation("walk"))
            // Each call builds a new DogWalkAction, so the current walkDistance and variant are
            // used.
            s.playTask(GoTargetScript(DogWalkAction()))
        }
    }

    protected fun runThirdPhase(s: ScriptSpineActor) {
        if (firstVisit) {
            addIdleWait(s)
        }
        addSosiskaEat(s)
        addStickPlay(s)
    }

    protected fun runFourthPhase(s: ScriptSpineActor) {
        addSosiskisEat(s)
    }

    protected fun runWhistleCheck(s: ScriptSpineActor) {
        // DogEatFlag(false) is queued every time; only the whistle depends on bit 0.
        s.enqueue(DogEatFlag(false))
        val flags = s.flags()
        if ((flags and 1u) == 0u) {
            s.enqueue(WhistleAnim("dog/whistle"))
        }
    }

    protected fun runFinalCheck(s: ScriptSpineActor) {
        s.enqueue(SetAnimation())
        // Only an actor named "grandpa" gets the eat flag cleared.
        if (s.actor().getName() == "grandpa") {
            s.enqueue(DogEatFlag(false))
        }
        // The stop runs immediately while the phase is being built, not when the queue reaches
        // this point; GoneState is queued after it.
        s.spineActor().stop()
        s.enqueue(GoneState())
    }

    private fun moveInFront() {
        dog.setWorldZ(spotZ() + 1f)
    }

    private fun addSosiskaTurn(s: ScriptSpineActor) { // second part
        s.enqueue(SetAnimation())
        s.playAnimNoLoop("grandpa/eat/one_sosiska_turn")
        s.enqueueCallback { startSosiskaRun(s) }
    }

    /**
     * Runs from a queued callback. It gives the dog the sausage and turns it around, then adds a
     * run script that targets the dog itself. It puts a StopAction at the front of `s`'s queue.
     */
    private fun startSosiskaRun(s: ScriptSpineActor) { // phase 2.2.
        dog.boneState = Dog.MouthItem.SAUSAGE
        dog.setDirection(MathUtil.flipDirection(dog.direction))
        dog.playAnimation("")
        dog.sprite().setAttachment("mouth", "sosiska")
        val script = GoTargetScript(SpineActorTarget(dog))
        script.setWalkActivity("run")
        s.addScript(script)
        s.enqueueFront(StopAction())
    }

    private fun resetDepth() { // phase 2.3.
        dog.setWorldZ(spotZ())
    }

    private fun addIdleWait(s: ScriptSpineActor) {
        s.enqueue(SetAnimation())
        s.enqueueWait(1000L)
    }

    private fun addStickPlay(s: ScriptSpineActor) {
        s.enqueue(SetAnimation())
        s.playAnimNoLoop("dog/stick_play/pet_1")
    }

    private fun addSosiskaEat(s: ScriptSpineActor) {
        s.enqueue(SetAnimation())
        s.playAnimNoLoop("dog/eat/sosiska")
        // The plate is placed only after the eating animation, and the eat flag is cleared after
        // that.
        s.enqueueCallback { positionSausagePlate() }
        s.enqueue(DogEatFlag(false))
    }

    private fun positionSausagePlate() {
        val p = sausageOffset.coords()
        // The x offset of 75 is mirrored by directionSign(variant); the z offset of 15 is not
        // mirrored. Both are added to grandpa's current XZ position.
        sausageActor.setWorldPositionXZ(grandpa.worldPositionXZ.add(Point(MathUtil.directionSign(variant) * p[0], p[1])))
        sausageActor.setVisible(true)
    }

    private fun addSosiskisEat(s: ScriptSpineActor) {
        s.enqueue(SetAnimation())
        s.enqueue(DogEatFlag(false))
        s.playAnimNoLoop("dog/eat/sosiskis")
    }

    /**
     * variant and firstVisit are drawn independently, each with a 50% chance.
     */
    fun pickRandomVariant() {
        val rng = Random.Default
        variant = if (rng.nextBoolean()) 1 else 2
        firstVisit = rng.nextFloat() < 0.5f
    }

    protected fun isStopped(): Boolean {
        return stopped
    }

    protected fun setStopped(stopped: Boolean) {
        this.stopped = stopped
    }

    inner class WhistleAnim(animName: String) : AnimationCommand(animName) {
        init {
            // Plays the double whistle at volume 1.5 on every "snd" event of the animation.
            setOnEvent { name ->
                if (name == "snd") {
                    owner().soundManager().playSound("village/whistle_double.ogg", volume = 1.5f)
                }
            }
        }
    }

    inner class FollowerFactory : ScriptTarget() {
        override fun createAction(spineActor: SpineActor): ActionContext {
            // Every spine actor gets a fresh FollowerTask.
            return FollowerTask()
        }

        inner class FollowerTask : DogScript() {
            override fun onStart() {
                // Ends at once if either the grandpa or the dog is not available for this activity
                // id.
                if (!grandpa.isAvailable(activityId) || !dogActor().isAvailable(activityId)) {
                    finish()
                    return
                }
                // When grandpa already runs this activity, no follow command is set.
                if (grandpa.currentActivityId() == activityId) {
                    return
                }
                setCommand(ScriptCommandFollow())
            }

            override fun onReset() {
                dogActor().resetState()
            }

            override fun onUpdate() {
                val flags = flags()
                // With bit 0 set, the dog sits, takes the walk target and is released in the same
                // update; otherwise sitting and release are queued.
                if ((flags and 1u) != 0u) {
                    dogActor().setPose(PoseType.SIT)
                    DogWalkAction().applyTo(dogActor())
                    dogActor().release()
                    return
                }
                enqueue(PoseCommand(PoseType.SIT))
                enqueueCallback { dogActor().release() }
            }
        }
    }

    inner class GoFactory : ScriptTarget() {
        init {
            // Reads spotNodeId and variant now, so variant must already be chosen when a GoFactory
            // is built.
            setLevel(spotNodeId())
            // Stores the spot's Z minus the node's second coordinate, which is the spot's depth
            // relative to that node.
            setX(spotZ() - navGraph().node(level()).position().coords()[1])
            setDirectionValue(variant)
            setEnabled(true)
        }

        override fun createAction(spineActor: SpineActor): GoTask {
            return GoTask()
        }

        inner class GoTask : GrandpaBase("go") {
            override fun onStart() {
                // If either side is unavailable, grandpa is sent home and a StopAction follows.
                if (!walkActivity().isAvailable(activityId) || !dog.isAvailable(activityId)) {
                    val script: WalkTarget = GoHouseScript()
                    script.setPlaced(true)
                    playTask(GoTargetActivity(script))
                    enqueue(StopAction())
                    return
                }
                val dogTarget = dog.getTarget()
                // When the dog's target is this activity, grandpa only scratches his head and
                // never joins.
                if (dogTarget == activityId) { // mini-scene
                    playAnimNoLoop("mini_scene/scratch_head")
                    return
                }
                playTask(ActionContext.Wrapper(dog.getSpotValue()))
                // Joining happens only after the dog's spot task has played.
                enqueueCallback { joinActivity(this@PetActivity) }
            }

            override fun acceptsBaseAnim(baseAnim: String): Boolean {
                // Rejects every base animation.
                return false
            }

            override fun onUpdate() {
                // Releases the walk activity on every update.
                walkActivity().release()
            }

            // Left with nothing to play (the duet ended first and cleared its queue): the part ends.
            override fun onReset() = finish()
        }
    }

    /**
     * The target X is the spot X plus walkDistance along directionSign(variant). The dog faces the
     * flipped variant and is placed at one below spot Z. All of these are fixed when the object is
     * built.
     */
    inner class DogWalkAction : WalkTarget(spotPositionX() + MathUtil.directionSign(variant) * walkDistance, spotKind) {
        init {
            setDirectionValue(MathUtil.flipDirection(variant))
            setPlaced(true)
            setEnabled(true)
            setZ(spotZ() - 1f)
        }
    }

    // The grandpa side and the dog side under the hook names SausageScript and StickPlayScript use.
    // They take turns by step parity (as SausageScript does), so neither builds two rounds while the other plays one.
    override fun thinkingA(a: ScriptSpineActor) { if (getStep() % 2 != 0) buildGrandpaScript(a) }

    /**
     * Phase starts at -1 and -1 % 2 is -1, so on the first think only grandpa builds. At step 0
     * only the dog builds.
     */
    override fun thinkingB(b: ScriptSpineActor) { if (getStep() % 2 == 0) buildDogScript(b) }

    /**
     * Empty by default: a subclass that overrides neither hook queues nothing on think.
     */
    protected open fun buildGrandpaScript(s: ScriptSpineActor) {}

    protected open fun buildDogScript(s: ScriptSpineActor) {}

    /** Grandpa's turn in round 0: he waits a second, unless bit 0 of the flags is set. */
    protected fun runGrandpaIdleTask(s: GrandpaBase) {
        if ((s.flags() and 1u) == 0u) {
            s.enqueue(SetAnimation())
            s.enqueueWait(1000L)
        }
    }

    // Other forms callers use. Each one forwards.

    fun setWalkDistance(distance: Float) {
        // Affects only DogWalkAction targets built after this call.
        walkDistance = distance
    }

    fun getDog(): Dog = dog

    fun dogActor(): Dog = dog

    fun getGrandpa(): GrandpaActor = grandpa

    fun getSpotZ(): Float = spotZ()

    fun getSpotX(): Float = spotPositionX()

    fun getDirection(): Int = variant

    fun PetWalkTarget(): DogWalkAction = DogWalkAction()

    // The forms the arena uses for this interaction.

    fun prepare() = pickRandomVariant()

    /**
     * Another name for variant, so it is 1 or 2 rather than a direction sign.
     */
    @get:JvmName("directionValue")
    val direction: Int
        get() = variant

    val worldX: Float
        get() = spotPositionX()

    /**
     * Each call makes a new factory, and GoFactory reads the spot and variant as it is made.
     */
    fun DogPart(): FollowerFactory = FollowerFactory()

    fun GrandpaPart(): GoFactory = GoFactory()

    companion object {
        private val sausageOffset = Point(75f, 15f)
    }

    /**
     * Runs after VillageActivity's init has set the landscape, which villageArena() needs.
     */
    init {
        sausageActor = villageArena().sceneLayer().createSausage()
    }
}
