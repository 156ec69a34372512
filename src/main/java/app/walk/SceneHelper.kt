/*
 * Scene scripts extend this class to get their actor's walk and home behaviour on top of
 * LandscapeScript. The policy methods form chains of open defaults: acceptsBaseAnimation down to
 * isAnimationBlocked, resolveWalkAnim down to getTurnAnimation, and getHomeOutAnimations down to
 * the WalkActor. A subclass may override any link in a chain. exitHome queues the walk out of the
 * house as WaitDoorState, then HomeExitState, while every going-home name returns a new
 * HomeEnterState. doFinish runs the blocks given to doOnFinish after the base finish.
 */
package app.walk

import animation.AnimationOptions
import app.grandpa.GrandpaHomeScene
import app.state.ScriptCommand
import app.state.WaitAction
import app.state.WaitDoorState
import village.LandscapeScript
import village.WalkTarget
import walk.WalkActor

/**
 * Base of the human scene scripts (grandpa, grandma, walking to a target). On top of the script
 * base it answers the actor's animation questions (which base clips are allowed, which walk clip
 * or carry track to use, the home-out pair) and builds the usual leaving/entering of the house.
 * Each policy question has several names subclasses override; the defaults chain through them.
 */
abstract class SceneHelper(id: String) : LandscapeScript(id) {

    /** Scene-wide sound switch (`volume.setEnabled(false)` mutes the scene's own sounds). */
    class Volume {
        var enabled = true
            private set

        fun setEnabled(value: Boolean) {
            enabled = value
        }
    }

    /**
     * One switch per script, created along with it.
     */
    val volume = Volume()

    /** Actors that go along with this scene's actor (e.g. grandma on grandpa's bench). */
    val companions: MutableList<spine.SpineActor> = ArrayList()

    /**
     * Built on first access and reused afterwards, so the first caller creates this script's
     * SceneWalk.
     */
    val sceneWalk: SceneWalk by lazy { SceneWalk(this) }

    /** The side (1 or 2) the actor leaves the house on; exitHome() uses it by default. */
    var startDirection: Int = 1

    /** A number unique to this script (events it posts carry it). */
    val puid: Int = nextPuid++

    private var flipped = false
    /**
     * A counter that subclasses set and read through setPhase and getPhase; this class gives it no
     * meaning.
     */
    private var phase = 0
    private var startProgress = 0f

    /**
     * Blocks from doOnFinish, run in the order they were added.
     */
    private val finishBlocks = ArrayList<() -> Unit>()

    /** Runs [block] once this script has finished. */
    fun doOnFinish(block: () -> Unit) {
        // A block added after doFinish has run stays in the list until doFinish runs again.
        finishBlocks.add(block)
    }

    override fun doFinish() {
        // The base finish runs first, so the blocks see the script already finished. The list is
        // cleared afterwards, so a second doFinish does not run them twice.
        super.doFinish()
        finishBlocks.forEach { it() }
        finishBlocks.clear()
    }

    /** The actors that go along with this scene's actor (the same list as [companions]). */
    fun actors(): MutableList<spine.SpineActor> = companions

    /** The scene's character, e.g. to hang it on another actor. */
    fun getCharacterActor(): spine.SpineActor = getSpineActor()

    /** The stage the landscape is drawn on (its config gives the screen origin). */
    fun stage(): landscape.LandscapeView.Stage = getLandscapeView().stage

    /** The view that maps global (screen) points into the landscape's own coordinates. */
    fun stageView(): landscape.LandscapeView.Stage = getLandscapeView().stage

    /** The village the scene plays in. */
    fun getScene(): village.VillageArena = getVillageArena()

    // ---- Base animations the actor may play (acceptsBaseAnimation and its other names) ----

    open fun acceptsBaseAnimation(baseAnim: String): Boolean = canPlayAnim(baseAnim)

    /**
     * The chain ends at isAnimationBlocked, which allows every clip by default; a subclass that
     * returns true there makes acceptsBaseAnimation false.
     */
    open fun canPlayAnim(baseAnim: String): Boolean = canPlay(baseAnim)

    open fun canPlay(baseAnim: String): Boolean = canPlayBaseAnimation(baseAnim)

    open fun canPlayBaseAnimation(baseAnim: String): Boolean = acceptsBaseAnim(baseAnim)

    open fun acceptsBaseAnim(baseAnim: String): Boolean = !ignoreAnimation(baseAnim)

    open fun ignoreAnimation(baseAnim: String): Boolean = isAnimationBlocked(baseAnim)

    open fun isAnimationBlocked(baseAnim: String): Boolean = false

    // ---- Walk clip for a walk animation name; null means none (resolveWalkAnim and others) ----

    open fun resolveWalkAnim(walkAnim: String, flag: Boolean): String? = getWalkAnimOverride(walkAnim, flag)

    /**
     * The chain ends at getTurnAnimation, which returns walkAnim unchanged; flag is passed along
     * untouched.
     */
    open fun getWalkAnimOverride(walkAnim: String, flag: Boolean): String? = getWalkAnimation(walkAnim, flag)

    open fun getWalkAnimation(walkAnim: String, flag: Boolean): String? = getWalkRotation(walkAnim, flag)

    open fun getWalkRotation(walkAnim: String, flag: Boolean): String? = getTurnAnimation(walkAnim, flag)

    open fun getTurnAnimation(walkAnim: String, flag: Boolean): String? = walkAnim

    /** The hand/carry track to play with [baseAnim] on [trackIndex]; null for none. */
    open fun getCarryAnim(baseAnim: String, trackIndex: Int): String? = null

    // ---- Home-out pair (actor clip, door clip) for leaving the house on [side] ----

    open fun getHomeOutAnimations(side: Int): Pair<String, String> = getHomeOutAnimation(side)

    open fun getHomeOutAnimation(side: Int): Pair<String, String> = getExitTransition(side)

    /**
     * By default the pair comes from the WalkActor through its getHomeOutAnimations(type).
     */
    open fun getExitTransition(type: Int): Pair<String, String> = skeletons().getHomeOutAnimations(type)

    // ---- Going home and leaving home ----

    /** The command that takes the actor in through the house door. */
    fun createHomeEnterState(): ScriptCommand = GrandpaHomeScene.HomeEnterState(skeletons())

    /**
     * Each of these names builds a new HomeEnterState from the same WalkActor.
     */
    fun createExitAction(): ScriptCommand = createHomeEnterState()

    fun createExitCommand(): ScriptCommand = createHomeEnterState()

    fun createEnterHomeCommand(): ScriptCommand = createHomeEnterState()

    fun createLeaveCommand(): ScriptCommand = createHomeEnterState()

    fun defaultEndAction(): ScriptCommand = createHomeEnterState()

    fun goHomeAction(): ScriptCommand = createHomeEnterState()

    /**
     * Puts the actor at the house (node [HOUSE_NODE]) facing [type] and queues its walk out: wait
     * for the door, then the home-out clip with the door's clip.
     */
    fun exitHome(type: Int = startDirection) {
        // Placement and facing happen at once. Only the door wait and the exit clip go through the
        // queue, in that order, so the clip starts after WaitDoorState ends.
        spawn(HOUSE_NODE)
        setDirection(type)
        enqueue(WaitDoorState())
        enqueue(HomeExitState(type))
    }

    /**
     * Each of these forms calls exitHome with startDirection.
     */
    fun leaveHome() = exitHome(startDirection)

    fun placeActors() = exitHome(startDirection)

    fun placeAtEntrance() = exitHome(startDirection)

    fun queueWalkOut() = exitHome(startDirection)

    fun moveToStart() = exitHome(startDirection)

    fun resetPosition() = exitHome(startDirection)

    /** Plays the home-out pair: the actor's clip on track 0, the door's clip in step with it. */
    inner class HomeExitState(private val side: Int) : ScriptCommand() {
        override val type: String
            get() = "homeExit($side)"

        override fun start() {
            val clips = getHomeOutAnimations(side)
            // The actor is shown before its exit clip starts.
            getActor().isVisible = true
            val entry = trackQueue.createTrackEntry(0, AnimationOptions(clips.first))
            // The door clip plays at the script's scale. The pair goes into getPendingEvents only
            // when both the actor entry and the door clip exist.
            val door = getVillageArena().doorController.play(clips.second, getScale())
            if (entry != null && door != null) getPendingEvents().add(Pair(entry, door))
            // No actor entry means there is no clip to wait for; otherwise update ends the command
            // when the clip completes.
            if (entry == null) finish()
        }

        override fun update(dt: Float) {
            tickTrack(0, dt)
        }
    }

    // ---- Actor set-up ----

    /** The scene's human actor, which carries the attachments. */
    fun skeletons(): WalkActor = getSpineActor() as WalkActor

    /**
     * getHumanActor, getAttachments and getBody all return the same cast actor; the cast throws
     * ClassCastException for a spine actor that is not a WalkActor.
     */
    fun getHumanActor(): WalkActor = skeletons()

    fun getAttachments(): WalkActor = skeletons()

    fun getBody(): WalkActor = skeletons()

    /** Marks the actor as drawn mirrored (home-out clips are drawn for one side, flipped for the other). */
    open fun setFlipped(value: Boolean) {
        flipped = value
    }

    fun isFlipped(): Boolean = flipped

    fun setPhase(phase: Int) {
        this.phase = phase
    }

    fun getPhase(): Int = phase

    /** Stops the actor where it is, so the next walk starts from its current place. */
    fun startAt() {
        // Only calls stopActor; the position is not changed.
        stopActor()
    }

    /** Where (0..1) in its first clip the actor starts; applied to the clip now on track 0. */
    fun setStartProgress(progress: Float) {
        startProgress = progress
        // Applied once, to the entry current now; e.g. a duration of 2 s with progress 0.25 puts
        // the clip at 0.5 s. With track 0 empty, only the field is set.
        getSpineObject().state.getCurrent(0)?.let { it.trackTime = it.trackDuration * progress }
    }

    fun setSpeedScale(scale: Float) {
        // Replaces speedFactor outright, unlike setSpeedVariance, which multiplies it.
        getSpineActor().speedFactor = scale
    }

    /** Varies the actor's speed by up to ±[variance] of itself. */
    fun setSpeedVariance(variance: Float) {
        val actor = getSpineActor()
        // nextFloat in [0, 1) maps to a multiplier in [1 − variance, 1 + variance); e.g. variance
        // 0.1 with 0.75 gives 1.05. Repeated calls compound, since the current factor is
        // multiplied each time.
        actor.speedFactor *= 1f + (randomStream.nextFloat() * 2f - 1f) * variance
    }

    /** Shows the actor in walk mode with its tracks cleared. */
    fun initActor() {
        val actor = getSpineActor()
        actor.isVisible = true
        actor.walkMode = "walk"
        // All tracks are cleared, so no earlier clip keeps playing under the first command.
        getSpineObject().state.clearTracks()
    }

    /**
     * One part of a scripted sequence on the actor: a pair of clips (actor, door) that [run]
     * starts. The actor's createStep() gives the step; HomeEnterState runs it.
     */
    abstract class Step {
        /**
         * A Step holds one pair; addTrack replaces any pair set before.
         */
        var track: Pair<String, String>? = null
        var mixDuration: Float = Float.NaN
        /**
         * Must be set before run reads it; reading it unset throws
         * UninitializedPropertyAccessException.
         */
        lateinit var script: LandscapeScript

        fun addTrack(pair: Pair<String, String>) {
            track = pair
        }

        abstract fun run()
    }

    /**
     * Plays the walk clip [anim] on the tracks named by [tracks] ("all" = track 0 with its carry
     * tracks) and ends at its end; with [flag] it loops and ends at once, under the next command.
     */
    class WalkAnimationState(private val anim: String, private val tracks: String, private val flag: Boolean = false) : ScriptCommand() {
        override val type: String
            get() = "walkAnimation($anim)"

        override fun start() {
            val script = getScript()
            script.getActor().isVisible = true
            val entry = script.trackQueue.createTrackEntry(0, AnimationOptions(anim, flag))
            // Carry tracks are filled only when the running script is a SceneHelper, since
            // getCarryAnim lives on SceneHelper.
            if (tracks == "all" && script is SceneHelper) {
                // CARRY_TRACKS is exclusive, so carry clips go on tracks 1 to 3; a null from
                // getCarryAnim skips that track.
                for (track in 1 until CARRY_TRACKS) {
                    val carry = script.getCarryAnim(anim, track) ?: continue
                    script.trackQueue.createTrackEntry(track, AnimationOptions(carry, flag))
                }
            }
            // With flag set, the clips loop and the command ends at once; without it, update ends
            // the command when track 0's clip completes.
            if (entry == null || flag) finish()
        }

        override fun update(dt: Float) {
            tickTrack(0, dt)
        }
    }

    /** A wait of [seconds] seconds. */
    class DelayState(seconds: Int) : WaitAction(seconds * 1000L)

    companion object {
        /** `SceneHelper(target)` as a runner: the walk to [target] (GoTargetActivity). */
        operator fun invoke(target: WalkTarget): GoTargetActivity = GoTargetActivity(target)

        /**
         * Shared by all SceneHelper instances: the first script gets puid 1, the next gets 2, and
         * so on.
         */
        private var nextPuid = 1

        /**
         * The nav node that exitHome places the actor on.
         */
        const val HOUSE_NODE = 2
        /**
         * Upper bound for carry track indices; track 0 carries the main clip.
         */
        const val CARRY_TRACKS = 4
    }
}
