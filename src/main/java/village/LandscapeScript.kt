/*
 * Drives one Spine actor in the village landscape as an ActorScript, and is meant to be subclassed
 * through its many open hooks. doInit, doStart, resetState, doTick and doFinish each call a fixed
 * chain of those hooks in order. Work is queued as ScriptCommands in a per-script CommandQueue,
 * which only the root script ticks from doTick; nested scripts run through ScriptCommandWrapper
 * and tickSubScript. The class converts between world (x, z) and image space through the landscape
 * camera, answers SceneAnimator's questions about clip choice, blend time and speed, and watches
 * the distance to named actors each frame. nav is assigned in doStart, so any member that reads it
 * (placement, getDirectionFor) needs the script to have started. Most members near the end only
 * forward to the core members above them.
 */
package village

import ai.AiNode
import command.CallbackCommand
import app.state.FinishState
import app.state.MoveAction
import command.PlayAnimationBlendless
import app.state.AnimationCommand
import app.state.ScriptCommand
import command.ScriptCommandWrapper
import app.state.WaitAction
import geom.Color
import geom.Point
import geom.Vector3
import landscape.LandscapeView
import navigation.NavGraph
import time.Clock
import platform.Platform
import log.Log
import rs.core.info
import rs.core.severe
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.TraceGraphics
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import action.ActionContext
import animation.AnimationOptions
import spine.SpineActor
import village.SoundPlayer
import events.EventBus
import util.NameHash
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * scriptId appears only in the start and finish log lines, getScriptId and toString; it plays no
 * part in lookup or equality.
 */
abstract class LandscapeScript(scriptId: String) : ActorScript(null) {
    /**
     * lateinit: doStart fills it from the arena's nav graph and setPath can replace it. Reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    @get:JvmName("navValue")
    lateinit var nav: NavGraph
        protected set
    private val scriptId: String = scriptId
    /**
     * While true, getTransitionDuration returns 0. startTransition sets it only around a direct
     * play made without transition clips, and setSuppressed can hold it on.
     */
    private var suppressed: Boolean = false
    private var suspended: Boolean = false
    private var playing: Boolean = false
    /**
     * Set by setSpeed, which startWalk and startRun call with the actor's walk or run speed. It
     * starts at 100 until one of them runs.
     */
    private var speed: Float = 100.0f
    /**
     * Subtracted from the actor's world position in getCurrentPosition. No member here reassigns
     * it, and getOffset hands out this same instance.
     */
    private var offset: Point = Point(0.0f)
    /**
     * Lazy, so the queue is built on first use with this script as its owner; finish stops and
     * disposes it.
     */
    @get:JvmName("commandQueueValue")
    val commandQueue: CommandQueue by lazy { CommandQueue(this) }
    @get:JvmName("movementValue")
    val movement: ActorPhysics by lazy { ActorPhysics(this) }
    val pathing: SoundPlayer by lazy { SoundPlayer(this) }
    /**
     * Reads getTrackQueue() on every access, so a subclass override of getTrackQueue takes effect
     * here too.
     */
    val trackQueue: SceneAnimator @JvmName("trackQueueValue") get() = getTrackQueue()
    /**
     * Lazy and fetched from the arena on first read, so the actor must already belong to a
     * landscape view by then; updateApproaches and traceLayer search its children.
     */
    @get:JvmName("pixiContainerValue")
    val pixiContainer: Container by lazy { getVillageArena().getContainer() }
    private val projection by lazy { getLandscapeView().getScene().getProjection() }
    /**
     * Seeded from the clock plus this object's hash code, so scripts created in the same moment
     * still get different sequences.
     */
    @get:JvmName("randomStreamValue")
    protected val randomStream: Random by lazy { Random(Clock.now() + hashCode()) }
    private val walkableNodes: NavGraph by lazy { nav.getSubgraph(listOf(9, 34, 2, 3)) }

    // The first child of the container named "<actor name>_trace", if it is a trace layer
    private val traceLayer: TraceGraphics? by lazy {
        // Because the property is lazy, the lookup runs once: if no matching child exists at the
        // first read, the trail stays off for this script's whole life.
        val hash = NameHash.hash(getActor().getName() + "_trace")
        pixiContainer.getChildren().firstOrNull { it.nameHash == hash } as? TraceGraphics
    }
    /**
     * A LinkedHashSet, so iteration follows insertion order and a script is held at most once;
     * getActivities returns the live set.
     */
    private val activities: MutableSet<LandscapeScript> = LinkedHashSet()
    /**
     * Bit mask. hasFlag is true when any bit of the given mask is set, e.g. flags 0b101 gives
     * hasFlag(0b100) true and hasFlag(0b010) false; setFlag only ORs bits in.
     */
    private var flags: Int = 0
    /**
     * Captured once at construction, so later changes to Platform.timeScale do not reach
     * getScale(), while doTick reads Platform.timeScale fresh on each frame.
     */
    private val scale: Float = Platform.timeScale
    /**
     * Constant 1.0, returned as the playback speed for every "rotation/" clip.
     */
    private val rotationFactor: Float = 1.0f
    /**
     * Recent actor positions for the debug trail, oldest first; doTick keeps at most 30.
     */
    private val tracePoints: MutableList<Point> = ArrayList()
    /**
     * Pairs of track entries. On each tick, when the first entry is the current clip on track 0,
     * the second is set to the same track time. onStateChanged empties the list.
     */
    private val pendingEvents: ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>> = ArrayList()
    private val approaches: MutableList<ApproachData> = ArrayList()
    /**
     * Seconds scaled by Platform.timeScale at each frame, e.g. a 16 ms tick at time scale 2 adds
     * 0.032.
     */
    private var elapsedTime: Float = 0.0f
    private var debugMode: Boolean = false
    private var behaviorTree: AiNode? = null
    /**
     * Set by injectAI and cleared by extractAI; getOnQueueEmpty exposes it to the CommandQueue for
     * refilling.
     */
    private var aiFunction: ((LandscapeScript) -> Unit)? = null
    /**
     * Milliseconds since the trail was last redrawn; it is reset only when a trace layer exists.
     */
    private var cacheMs: Long = 0L

    /**
     * Queues a wait at the back of the queue. fn runs when it finishes only if the script is still
     * started and the wait was not cancelled, so a flushCommands that cancels the wait skips fn.
     */
    fun waitThen(value: Long, fn: () -> Unit) {
        val wait: ScriptCommand = WaitAction(value)
        wait.getOnFinish().add { command: ScriptCommand ->
            if (isStarted && !command.isCancelled()) {
                fn()
            }
        }
        commandQueue.add(wait)
    }

    /**
     * Casts the bound actor; every accessor below that needs Spine data goes through this, so the
     * actor must be a SpineActor.
     */
    fun getSpineActor(): SpineActor {
        return getActor() as SpineActor
    }

    /**
     * Element 0 is world x and element 1 is world z; the actor stops moving before it is placed.
     */
    protected fun moveTo(worldPos: Point) {
        moveActorTo(worldPos.getData()[0], worldPos.getData()[1])
    }

    /**
     * Returns the live list, so pairs added by callers are synced from the next tick on.
     */
    fun getPendingEvents(): ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>> {
        return pendingEvents
    }

    fun getScale(): Float {
        return scale
    }

    /**
     * Calls the refill hooks in a fixed order; an override that skips super also skips the whole
     * chain.
     */
    open fun resetState() {
        onReset()
        onQueueEmpty()
        buildQueue()
        chooseIdleAnim()
        scheduleScript()
        updateDogAction()
        tick()
        onResume()
        onLeave()
    }

    /**
     * Called with true from onActorDirectionChange after the new direction has been copied into
     * the actor.
     */
    open fun onAnimationSettled(overlapsPlay: Boolean) {    }

    protected fun getRotationFactor(): Float {
        return rotationFactor
    }

    /**
     * The point is read as (x, z) on the ground, and y is set to 0 before projecting. A z below
     * 1e-6, including zero or a negative value, is logged and written back through getData() as
     * 1e-6, so the caller's point may change.
     */
    fun toImageSpace(posWS: Point): Point {
        if (posWS.getData()[1] < 1.0E-6f) {
            severe(getActor().getName() + ".toImageSpace() z is too small: " + posWS.getData()[1] + ". worldZ=" + getActor().getWorldZ())
            posWS.getData()[1] = 1.0E-6f
        }
        return getLandscapeView().getCamera().project(Vector3(posWS.getData()[0], 0.0f, posWS.getData()[1]))
    }

    /**
     * After the base interrupt and the onInterrupt hook, flushCommands empties the queue and
     * interrupts the parent script. advanceCommands then finishes this script unless
     * onCommandsProcessing queued something new.
     */
    override fun interrupt() {
        super.interrupt()
        onInterrupt()
        flushCommands()
        advanceCommands()
    }

    fun getElapsedTime(): Float {
        return elapsedTime
    }

    /**
     * Same clamp as the Point overload, but on element 2 (z), and the vector is projected
     * unchanged otherwise.
     */
    fun toImageSpace(posWS: Vector3): Point {
        if (posWS.getData()[2] < 1.0E-6f) {
            severe(getActor().getName() + ".toImageSpace() z is too small: " + posWS.getData()[2] + ". worldZ=" + getActor().getWorldZ())
            posWS.getData()[2] = 1.0E-6f
        }
        return getLandscapeView().getCamera().project(posWS)
    }

    /**
     * The camera picks the depth from the image row alone, then toWorld3 unprojects x and y at
     * that depth.
     */
    fun imageToWorld(posIS: Point): Vector3 {
        return toWorld3(posIS, getLandscapeView().getCamera().getDepthAt(posIS.getData()[1]))
    }

    /**
     * Default ignores dir and transitionName and runs the action at once; overrides may defer run.
     */
    open fun playTransition(dir: Boolean, transitionName: String, run: () -> Unit) {
        run.invoke()
    }

    /**
     * Null means no transition clips, so startTransition plays the next clip directly and does not
     * call its onFinish.
     */
    protected open fun getTransitionAnimations(from: String, to: String): Array<String>? {
        return null
    }

    /**
     * Unprojects image x and y at the given depth, and the depth itself becomes the z of the
     * result.
     */
    fun toWorld3(posIS: Point, depth: Float): Vector3 {
        return Vector3(getLandscapeView().getCamera().unprojectX(posIS.getData()[0], depth), getLandscapeView().getCamera().unprojectY(posIS.getData()[1], depth), depth)
    }

    /**
     * Default defers to the handleActivity chain, which answers REJECT unless a hook is
     * overridden.
     */
    protected open fun getActivityResult(activityId: String): ActivityResult {
        return handleActivity(activityId)
    }

    fun getLandscapeView(): LandscapeView {
        return getSpineActor().landscapeView
    }

    protected open fun onCommandsProcessing() {    }

    /**
     * A new Point of (worldX, worldZ) minus offset, e.g. actor at (120, 40) with offset (20, 0)
     * gives (100, 40).
     */
    fun getCurrentPosition(): Point {
        return Point(getActor().getWorldX(), getActor().getWorldZ()).subtract(offset)
    }

    protected open fun onAIStopped() {    }

    /**
     * The activity is set only when it differs. runScript goes through enqueueChecked, so the
     * queue must be empty or an IllegalStateException is thrown; finishActivity is passed as the
     * wrapper's onFinish.
     */
    fun startActivityScript(activityId: String, script: ActionContext) {
        if (getSpineActor().getActivity() != activityId) {
            getSpineActor().setActivity(activityId)
        }
        runScript(script) {
            getSpineActor().finishActivity()
        }
    }

    protected open fun onReset() {    }

    fun isDebugMode(): Boolean {
        return debugMode
    }

    fun hasFlag(flag: Int): Boolean {
        return (flag and flags) != 0
    }

    /**
     * Returns 0 unless the root script's current command is a MoveAction. The distance to the
     * target, preferring the MoveAction found by findCommand, is divided by actor scale times
     * script scale times speed. Example: distance 100, both scales 1, step speed 0, move speed 80
     * in INERTIA mode gives 80 × 0.5 × 1.35 = 54, so the factor is about 1.85.
     */
    fun getApproachFactor(): Float {
        val root = getRootScript()
        val moveCommand: MoveAction = root.commandQueue.getCurrent() as? MoveAction ?: return 0.0f

        val originalTarget = root.commandQueue.findCommand(MoveAction::class) as MoveAction?
        val distToTarget = (originalTarget ?: moveCommand).getTarget(this).subtract(getCurrentPosition())

        // Euclidean length of the (x, z) delta, computed in double and narrowed back to Float.
        val dist = Math.sqrt((distToTarget.getData()[0] * distToTarget.getData()[0] + distToTarget.getData()[1] * distToTarget.getData()[1]).toDouble()).toFloat()

        var approachSpeed: Float = movement.getCurrentStep().getSpeed()
        // Without a step speed, fall back to the actor's move speed
        if (Math.abs(approachSpeed - 0.0f) < 1.0E-6f) {
            approachSpeed = getSpineActor().getMoveSpeed() * 0.5f
            if (movement.getMode() == SpineActor.MoveMode.INERTIA) {
                approachSpeed *= 1.35f
            }
        }
        // Returns 0 when even the fallback speed is zero, so the division below never divides by
        // zero.
        if (Math.abs(approachSpeed - 0.0f) < 1.0E-6f) {
            return 0.0f
        }
        return dist / (getSpineActor().getScale() * getScale() * approachSpeed)
    }

    /**
     * Replaces any earlier function without calling onAIStopped; the log line appears only in
     * debug builds with debug enabled.
     */
    fun injectAI(func: (LandscapeScript) -> Unit) {
        if (Platform.isDebug && (debugMode || getSpineActor().isDebugEnabled())) {
            info("=== " + getActor().getName() + ": injectAI")
        }
        aiFunction = func
    }

    /**
     * Compares with ==, so the same function object (or an equal bound reference) must be passed
     * for the AI to be removed.
     */
    fun extractAIIfCurrent(func: (LandscapeScript) -> Unit): Boolean {
        if (aiFunction == func) {
            extractAI()
            return true
        }
        return false
    }

    /**
     * True only while the current command is a MoveAction and the walk mode is exactly "run".
     */
    fun isRunning(): Boolean {
        return commandQueue.getCurrentClass() == MoveAction::class && getSpineActor().getWalkMode() == "run"
    }

    /**
     * onAIStopped runs even when no AI function is set, and before the function is cleared.
     */
    fun extractAI() {
        if (Platform.isDebug && (debugMode || getSpineActor().isDebugEnabled())) {
            info("=== " + getActor().getName() + ": extractAI")
        }
        onAIStopped()
        aiFunction = null
    }

    /**
     * Duplicates are kept; each entry is tested and counted on its own by updateApproaches.
     */
    protected fun addApproach(data: ApproachData) {
        approaches.add(data)
    }

    open fun getAngleByAnimation(anim: String, time: Float = 0.0f, duration: Float = 1.0f): Int {
        return 0
    }

    open fun onScriptPrepared() {    }

    /**
     * Uses the actor's name as the atlas prefix; a null name throws IllegalArgumentException from
     * requireNotNull.
     */
    protected fun loadSkeleton(skeletonName: String,
                               animationName: String,
                               defaultScale: Float,
                               callback: (SpineActor) -> Unit = {}): SpineActor {
        val skeletonKey: String = requireNotNull(getActor().getName())
        return loadSkeletonWithAtlas(skeletonKey, skeletonName, animationName, defaultScale, callback)
    }

    /**
     * A track with no animation name gives 0; otherwise the clip's current time and duration go to
     * getAngleByAnimation.
     */
    fun getAngleByTrack(track: SpineTrackEntry): Int {
        val animName: String? = track.getAnimationName()
        if (animName == null) return 0
        return getAngleByAnimation(animName, track.getTrackTime(), track.getTrackDuration())
    }

    /**
     * The loaded actor is registered under the script actor's name; a null name throws
     * IllegalStateException.
     */
    protected fun loadSkeletonWithAtlas(atlasPrefix: String,
                                        skeletonName: String,
                                        animationName: String,
                                        defaultScale: Float,
                                        callback: (SpineActor) -> Unit): SpineActor {
        val loader = getVillageArena().getSpineLoader()
        val name: String = checkNotNull(getActor().getName())
        return loader.load(name, skeletonName, atlasPrefix, animationName, defaultScale, callback)
    }

    /**
     * |turn| below 20 wants no turn clip, below 60 a 45 clip, otherwise a 90 clip, with the
     * "from_" names when usePivot is false. Example: walk mode "run", turn -75, usePivot false
     * gives "run/from_90". If that clip is missing, it tries "run/0", "run/run", "run/default",
     * then "walk/0".
     */
    open fun selectAnimationForTurn(turn: Float, usePivot: Boolean): String {
        var turnTrackName: String?
        if (usePivot) {
            turnTrackName = if (Math.abs(turn) < 20f) {
                null
            } else if (Math.abs(turn) < 60f) {
                getSpineActor().getWalkMode() + "/45"
            } else {
                getSpineActor().getWalkMode() + "/90"
            }
        } else {
            turnTrackName = if (Math.abs(turn) < 20f) {
                null
            } else if (Math.abs(turn) < 60f) {
                getSpineActor().getWalkMode() + "/from_45"
            } else {
                getSpineActor().getWalkMode() + "/from_90"
            }
        }
        val animation: String
        if (turnTrackName == null || !getSpineObject().getState().hasAnimation(turnTrackName)) {
            if (getSpineObject().getState().hasAnimation(getSpineActor().getWalkMode() + "/" + "0")) {
                animation = getSpineActor().getWalkMode() + "/" + "0"
            } else if (getSpineObject().getState().hasAnimation(getSpineActor().getWalkMode() + "/" + getSpineActor().getWalkMode())) {
                animation = getSpineActor().getWalkMode() + "/" + getSpineActor().getWalkMode()
            } else if (getSpineObject().getState().hasAnimation(getSpineActor().getWalkMode() + "/" + "default")) {
                animation = getSpineActor().getWalkMode() + "/" + "default"
            } else {
                animation = "walk/0"
            }
        } else {
            animation = turnTrackName
        }
        // A missing final choice is only logged; the name is still returned and played.
        if (!getSpineObject().getState().hasAnimation(animation)) {
            severe("=== " + getActor().getName() + ": can't find \"" + animation + "\". Animation can look weird")
        }
        return animation
    }

    /**
     * Only track 0 gets the walk time scale for "walk/" clips; the same clip on another track
     * plays at 1.
     */
    open fun getSpeedForAnimation(trackIndex: Int, animName: String): Float {
        if (animName.startsWith("walk/") && trackIndex == 0) {
            return getSpineActor().getWalkTimeScale()
        }
        if (animName.startsWith("rotation/")) {
            return rotationFactor
        }
        return 1.0f
    }

    /**
     * Walk and run names together. "stand" and "rotation/0" appear in both lists, and the set
     * holds them once.
     */
    protected open fun getMoveAnimationNames(): Set<String> {
        return buildMoveAnimationNames("walk") + buildMoveAnimationNames("run")
    }

    private fun buildMoveAnimationNames(prefix: String): Set<String> {
        return setOf(prefix + "/turn", prefix + "/start", prefix + "/stop", prefix + "/end", prefix + "/finish", prefix + "/stay",
            "stand", prefix + "/default", prefix + "/0", "rotation/0")
    }

    protected open fun onApproachEntered(data: ApproachData) {    }

    fun getVillageArena(): VillageArena {
        return getLandscape().getArena()
    }

    open fun onDirectionIndexChanged(dir: Int) {    }

    fun getActivities(): MutableSet<LandscapeScript> {
        return activities
    }

    /**
     * Clearing here stops track-time syncing for pairs that belonged to the previous state.
     */
    open fun onStateChanged(v: ScriptCommand) {
        if (Platform.isDebug && (debugMode || getSpineActor().isDebugEnabled())) {
            info("===" + getActor().getName() + ".setState \"" + v.getName() + "\"")
        }
        pendingEvents.clear()
    }

    /**
     * Ancestors are asked first, outermost first through the recursion, and the first answer that
     * is not PASS wins. With the default hooks a parent answers REJECT, so a child's own answer
     * counts only when each ancestor returns PASS.
     */
    fun resolveActivity(activity: String): ActivityResult {
        val parentScript = getParent()
        if (parentScript is LandscapeScript) {
            val result = parentScript.resolveActivity(activity)
            if (result != ActivityResult.PASS) return result
        }
        return this.getActivityResult(activity)
    }

    /**
     * Interrupting the parent runs the parent's own flushCommands, so the interrupt climbs the
     * whole chain before this queue's current command is cancelled and the queue cleared.
     */
    fun flushCommands() {
        val parentOrNull = getParent()
        val parentScript = if (parentOrNull is LandscapeScript) parentOrNull else null
        parentScript?.interrupt()

        commandQueue.getCurrent().cancel()
        commandQueue.clear()
    }

    fun getAiFunction(): ((LandscapeScript) -> Unit)? {
        return aiFunction
    }

    /**
     * The queue must be empty and process() must return true; either failure throws
     * IllegalStateException, the second after the command is already queued.
     */
    fun enqueueChecked(command: ScriptCommand) {
        check(commandQueue.isEmpty())
        commandQueue.add(command)
        check(commandQueue.process())
    }

    /**
     * Prepare hooks run after onScriptPrepared; last, an "appear" event with this script as its
     * source is scheduled on the arena timeline.
     */
    override fun doInit() {
        onScriptPrepared()
        onSetup()
        onAttached()
        doAttach()
        onAttach()
        onCreate()
        subscribe()
        onEnterState()
        getSceneTimeline().schedule(EventBus.Event("appear", this))
        getParent()
    }

    /**
     * Projects both ends and subtracts, e.g. image points (200, 300) and (260, 280) give (60,
     * -20).
     */
    fun getImageDelta(srcWS: Point, dstWS: Point): Point {
        return toImageSpace(dstWS).subtract(toImageSpace(srcWS))
    }

    /**
     * Starts the script at once through enqueueChecked, so the queue must be empty.
     */
    fun runScript(script: ActionContext, onFinish: ((ActionContext) -> Unit)?) {
        enqueueChecked(ScriptCommandWrapper(script, onFinish))
    }

    /**
     * Finishes this script only when the sub-script was not cancelled and the actor has
     * auto-finish on.
     */
    override fun onSubScriptFinish(subScript: ActionContext) {
        super.onSubScriptFinish(subScript)
        if (!subScript.isCancelled && getSpineActor().isAutoFinish()) {
            finish()
        }
    }

    fun getDirection(): Int {
        return getSpineActor().getDirection()
    }

    /**
     * Always passes withTransition true; the NaN default mix is passed on unchanged to the first
     * clip.
     */
    open fun runTransitionAnimations(cur: String,
                                     next: String,
                                     loop: Boolean,
                                     mixDuration: Float = Float.NaN,
                                     onFinish: (Boolean) -> Unit = {}): SpineTrackEntry {
        return startTransition(cur, next, loop, true, mixDuration, onFinish)
    }

    /**
     * Removes the direction listener added in doStart and the listeners on every track, clears
     * approaches and the trail, and marks isEnded before the finish hooks run.
     */
    override fun doFinish() {
        super.doFinish()
        info("[" + getLandscapeView().getContext().id + "] finish script: " + scriptId + " for " + getSpineActor().getName())
        getSpineActor().onDirectionChange.remove(::onActorDirectionChange)
        for (entry in getSpineActor().getTracks()) {
            entry?.removeListener()
        }
        approaches.clear()
        traceLayer?.clear()
        isEnded = true
        onDispose()
        dispose()
        doDispose()
        detachSprite()
        onHide()
        doDetach()
        registerListener()
        stopAnimation()
        onUpdate()
    }

    fun isPlaying(): Boolean {
        return playing
    }

    /**
     * The listener on track 0 is removed first, so the old clip's callbacks cannot fire into the
     * new sequence.
     */
    protected fun startTransition(cur: String,
                                  next: String,
                                  loop: Boolean,
                                  withTransition: Boolean,
                                  mixDuration: Float,
                                  onFinish: (Boolean) -> Unit): SpineTrackEntry {
        val transitions = getTransitionAnimations(cur, next)
        getSpineActor().getTracks()[0]?.removeListener()
        val entry: SpineTrackEntry
        // Only the first transition clip is checked for existence. The first clip uses mixDuration
        // and gets false as its third option; every later clip, including next, uses 0.04 and
        // true. onFinish(true) runs right after queuing, not when the clips end.
        if (withTransition && transitions != null && getSpineObject().getState().hasAnimation(transitions[0])) {
            // Queue the transition animations before the next one
            var mix = mixDuration
            var queued = false
            for (name in transitions) {
                trackQueue.play(0, AnimationOptions(name, false, queued, false, 0.0f, mix))
                mix = 0.04f
                queued = true
            }
            entry = trackQueue.play(0, AnimationOptions(next, loop, queued, false, 0.0f, mix))
            onFinish(true)
        } else {
            // With clips defined but not used, onFinish gets true only when withTransition was
            // false. suppressed is held on around the play so getTransitionDuration yields 0 for
            // that direct switch.
            if (transitions != null) {
                onFinish(!withTransition)
            }
            suppressed = !withTransition
            entry = trackQueue.play(0, AnimationOptions(next, loop, false, false, 0.0f, mixDuration))
            suppressed = false
        }
        return entry
    }

    /**
     * Zero outside an ellipse centred at (-1000, 650) with half-axes 530 and 125; inside, r = 1 −
     * nx² − ny² is shaped by r²(3 − 2r) and scaled by 25. At the centre r = 1, giving 25; at
     * (-735, 650), nx = 0.5 and r = 0.75, giving about 16.9.
     */
    fun getEdgeFalloff(position: Point): Float {
        val nx = (position.getData()[0] + 1000f) / 530f
        val ny = (position.getData()[1] - 650f) / 125f
        val radialDistance = kotlin.math.max(1f - nx * nx - ny * ny, 0f)
        return radialDistance * radialDistance * (3f - radialDistance * 2f) * 25f
    }

    /**
     * nav is assigned before any hook runs so hooks may use it. The actor's target is cleared, its
     * speed factor is reset to 1 and then set to the stored factor, and its direction is copied
     * back through setDirection before the start hooks run in order.
     */
    override fun doStart() {
        super.doStart()
        nav = getVillageArena().getNavGraph()
        getSpineActor().setTarget(null)
        getSpineActor().setSpeedFactor(1.0f)
        getSpineActor().setSpeedFactor(speedFactor)
        info("[" + getLandscapeView().getContext().id + "] start script: " + scriptId + " for " + getSpineActor().getName())
        setDirection(getActor().getDirection())
        getActor().onDirectionChange.add(::onActorDirectionChange)
        onStart()
        start()
        setup()
        onInit()
        startAnimations()
        execute()
        performAction()
        onActivate()
        checkThrowState()
        checkGrandpaState()
        onRun()
        buildSteps()
    }

    fun getSceneTimeline(): EventBus {
        return getVillageArena().getTimeline()
    }

    protected fun setDebugMode(debugMode: Boolean) {
        this.debugMode = debugMode
    }

    /**
     * Runs only while the actor is alive, its skeleton is loaded and the native handle is not -1.
     * Otherwise it records diagnostics with Log and throws IllegalStateException, so a
     * tick after disposal is treated as a hard error rather than skipped.
     */
    override fun doTick(deltaMs: Long) {
        if (!getActor().isDisposed() && getSpineObject().isLoaded() && getSpineObject().getHandle() != -1) {
            super.doTick(deltaMs)
            getSpineActor().preUpdate()
            // Milliseconds to seconds, e.g. 16 ms becomes 0.016.
            val dt = deltaMs / 1000.0f
            elapsedTime += Platform.timeScale * dt
            // Only a root script ticks its queue here; a sub-script's queue is ticked by
            // tickSubScript.
            if (getParent() == null) {
                commandQueue.tick(dt)
            }
            movement.advanceTimer(dt)
            onUpdate(deltaMs)
            doUpdate(deltaMs)
            updateTime(deltaMs)
            tick(deltaMs)
            updateAlpha(deltaMs)
            updateZSmoothing(deltaMs)
            cacheMs += deltaMs
            val trace = traceLayer
            // Refresh the debug trail every 200 ms, keeping the last 30 positions
            if (trace != null && cacheMs >= 200L) {
                tracePoints.add(getCurrentPosition())
                if (tracePoints.size > 30) {
                    tracePoints.removeFirst()
                }
                cacheMs = 0L
                // Screen x uses both x and z of each point, while screen y uses only z, so the
                // trail lies on the ground plane.
                val points = Array(tracePoints.size) { i ->
                    val point = tracePoints[i]
                    val projector = getLandscape().getProjector()
                    Point(projector.toScreenX(point.getData()[0], point.getData()[1]), projector.toScreenY(0.0f, point.getData()[1]))
                }
                trace.setPoints(points)
                // Alpha grows with age order: the oldest point is transparent and the newest
                // nearly opaque, e.g. with 30 points, index 29 gets sqrt(29/30), about 0.98.
                val colors = Array(tracePoints.size) { i ->
                    Color(1.0f, 0.5f, 0.0f, sqrt(i.toFloat() / tracePoints.size))
                }
                trace.setColors(colors)
            }
            // Only pairs whose first entry is the current track-0 clip are synced; the others wait
            // until that entry becomes current.
            val current = getSpineObject().getState().getCurrent(0)
            if (current != null) {
                for (pair in pendingEvents) {
                    if (pair.first == current) {
                        pair.second.setTrackTime(pair.first.getTrackTime())
                    }
                }
            }
            updateApproaches()
            getSpineActor().postUpdate()
            return
        }
        // These values go to Log before the throw, so a report of the failed tick records why the
        // guard failed.
        Log.putBoolean("actor.isDisposed", getActor().isDisposed())
        Log.putBoolean("actor.isOnStage", getActor().isOnStage())
        Log.putBoolean("obj.isLoaded", getSpineObject().isLoaded())
        Log.putBoolean("obj.isDisposed", getSpineObject().isDisposed())
        Log.putString("obj.path", getSpineObject().getPath())
        Log.putString("obj.skelHash", getSpineObject().getSkelHash())
        Log.putInt("obj.handle", getSpineObject().getHandle())
        Log.putString("name", getActor().getName())
        throw IllegalStateException("actor is disposed or obj is NOT loaded")
    }

    fun getFlags(): Int {
        return flags
    }

    fun setDirection(dir: Int) {
        getSpineActor().setDirection(dir)
    }

    /**
     * Both names must be move clips, e.g. "walk/stop" to "stand" in walk mode gives ["walk/turn"];
     * otherwise null.
     */
    open fun getTurnAnimations(from: String, to: String): Array<String>? {
        if (getMoveAnimationNames().contains(from) &&
            getMoveAnimationNames().contains(to)) return arrayOf(getSpineActor().getWalkMode() + "/" + "turn")
        return null
    }

    fun setIsPlaying(value: Boolean) {
        playing = value
    }

    fun getScriptId(): String {
        return scriptId
    }

    fun setFlags(flags: Int) {
        this.flags = flags
    }

    /**
     * A callback command at the back of the queue; addNextCallback puts one at the front instead.
     */
    fun addCallback(callback: (ScriptCommand) -> Unit) {
        commandQueue.add(CallbackCommand(callback))
    }

    fun getBehaviorTree(): AiNode? {
        return behaviorTree
    }

    /**
     * The new node is started at once; the previous one is only dropped, not stopped, here.
     */
    fun setBehaviorTree(value: AiNode?) {
        behaviorTree = value
        value?.start()
    }

    fun enqueue(command: ScriptCommand) {
        commandQueue.add(command)
    }

    fun getLandscape(): VillageLandscape {
        return getLandscapeView().getLandscape() as VillageLandscape
    }

    open fun setSpeed(speed: Float) {
        this.speed = speed
    }

    fun add(script: ActionContext, onFinish: ((ActionContext) -> Unit)? = null) {
        enqueue(ScriptCommandWrapper(script, onFinish))
    }

    fun getSoundPlayer(): SoundPlayer {
        return pathing
    }

    /**
     * 0 while suppressed, from an empty name, from a walk-mode "_flip_" clip, or between two
     * rotation clips; otherwise 0.25. Example: "walk/0" to "stand" gives 0.25, and "rotation/0" to
     * "rotation/1" gives 0.
     */
    open fun getTransitionDuration(from: String, to: String): Float {
        if (suppressed) return 0f

        if (from == "") return 0f
        if (from.startsWith(getSpineActor().getWalkMode() + "/") && from.contains("_flip_")) return 0f
        if (from.startsWith("rotation/") && to.startsWith("rotation/")) return 0f

        return 0.25f
    }

    protected fun setSuppressed(suppressed: Boolean) {
        this.suppressed = suppressed
    }

    fun enqueueWait(value: Long) {
        commandQueue.add(WaitAction(value))
    }

    open fun getSpeed(): Float {
        return speed
    }

    fun setSuspended(suspended: Boolean) {
        this.suspended = suspended
    }

    /**
     * Finishes the script when the queue is empty after onCommandsProcessing; otherwise a
     * FinishState is queued behind the remaining commands.
     */
    protected open fun advanceCommands() {
        onCommandsProcessing()
        if (commandQueue.isEmpty()) {
            finish()
            return
        }
        enqueue(FinishState())
    }

    /**
     * Unlike spawn, this does not stop the actor's current movement first.
     */
    fun setPositionToNode(nodeId: Int, x: Float = 0.0f, y: Float = 0.0f) {
        val position = nav.getNode(nodeId).getPosition()
        getActor().setWorldX(position.getData()[0] + x)
        getActor().setWorldZ(position.getData()[1] + y)
    }

    /**
     * Stops and disposes the queue. The actor's busy flag is cleared only while this script is
     * still bound to it.
     */
    override fun finish() {
        super.finish()

        commandQueue.stop()
        commandQueue.dispose()

        if (getSpineActor().getScript() == this) {
            info("finish for " + getSpineActor().getName() + ", this=" + this + ", isCancelled=" + isCancelled)

            getSpineActor().setBusy(false)
        }
    }

    fun addNextCallback(callback: (ScriptCommand) -> Unit) {
        enqueueFront(CallbackCommand(callback))
    }

    protected fun isSuppressed(): Boolean {
        return this.suppressed
    }

    fun enqueueFront(command: ScriptCommand) {
        commandQueue.addFirst(command)
    }

    open fun getSpeedBase(): Float {
        return 0.0f
    }

    /**
     * Sets walk mode and speed together; startWalk does the same with the walk values.
     */
    fun startRun() {
        getSpineActor().setWalkMode("run")
        setSpeed(getSpineActor().getRunSpeed())
    }

    override fun toString(): String {
        return "ScriptSpineActor, id=" + scriptId
    }

    fun addNext(script: ActionContext, onFinish: ((ActionContext) -> Unit)? = null) {
        enqueueFront(ScriptCommandWrapper(script, onFinish))
    }

    fun getSpineObject(): SpineObject {
        return getActor().content as SpineObject
    }

    fun startWalk() {
        getSpineActor().setWalkMode("walk")
        setSpeed(getSpineActor().getWalkSpeed())
    }

    fun getSuspended(): Boolean {
        return suspended
    }

    /**
     * Queued at the back of the queue; nothing plays until the queue reaches it.
     */
    fun addPlayAnimation(animationTrackName: String,
                         loop: Boolean = false,
                         blend: Boolean = false) {
        commandQueue.add(
            AnimationCommand(
                animationTrackName,
                loop,
                blend
            )
        )
    }

    fun getOffset(): Point {
        return offset
    }

    fun stopActor() {
        getSpineActor().stopMoving()
    }

    /**
     * Stops movement first so the running motion does not pull the actor off the new spot.
     */
    protected fun moveActorTo(x: Float, y: Float) {
        this.stopActor()
        getActor().setWorldX(x)
        getActor().setWorldZ(y)
    }

    fun addPlayAnimationBlendless(animationTrackName: String,
                                  loop: Boolean = false,
                                  blend: Boolean = false) {
        commandQueue.add(
            PlayAnimationBlendless(
                animationTrackName,
                loop,
                blend
            )
        )
    }

    /**
     * Like setPositionToNode, but the actor is stopped first; x and y are added to the node's x
     * and z.
     */
    protected fun spawn(nodeId: Int, x: Float = 0.0f, y: Float = 0.0f) {
        this.stopActor()
        val position = nav.getNode(nodeId).getPosition()
        getActor().setWorldX(position.getData()[0] + x)
        getActor().setWorldZ(position.getData()[1] + y)
    }

    protected fun setPositionToNodeWithOffset(nodeId: Int, offset: Point) {
        spawn(nodeId, offset.getData()[0], offset.getData()[1])
    }

    /**
     * Climbs parents until one has no parent; every ancestor must be a LandscapeScript for the
     * cast to succeed.
     */
    private fun getRootScript(): LandscapeScript {
        var script: LandscapeScript = this
        while (script.getParent() != null) {
            script = script.getParent() as LandscapeScript
        }
        return script
    }

    /**
     * Mirrors the actor's new direction back through setDirection, then reports it with
     * onAnimationSettled(true).
     */
    private fun onActorDirectionChange() {
        setDirection(getActor().getDirection())
        onAnimationSettled(true)
    }

    // Tracks whether the actor has come within each watched actor's distance
    private fun updateApproaches() {
        // The actor is looked up by name hash until found and then kept; an actor that is missing
        // or not yet loaded is skipped for this tick.
        for (data in approaches) {
            if (data.cachedActor == null) {
                val hash = NameHash.hash(data.actorName)
                data.cachedActor = pixiContainer.getChildren().firstOrNull { it.nameHash == hash } as? SpineActor
            }
            val other = data.cachedActor
            if (other == null || !other.getSpineObject().isLoaded()) {
                continue
            }
            val delta = Point(other.getWorldX(), other.getWorldZ()).subtract(getCurrentPosition())
            // Compares squared lengths to avoid a square root, e.g. dist 50 and delta (30, 40):
            // 2500 ≤ 2500 counts as inside.
            if (delta.getData()[0] * delta.getData()[0] + delta.getData()[1] * delta.getData()[1] <= data.dist * data.dist) {
                // Hooks run and the count rises once per entry; leaving clears isInside, so coming
                // back counts again.
                if (!data.isInside) {
                    data.isInside = true
                    onApproachEntered(data)
                    onActorEntered(data)
                    data.approachCount = data.approachCount + 1
                }
                continue
            }
            data.isInside = false
        }
    }

    // ---- Other names of the members above, as callers use them ----

    // Prepare hooks, run from doInit after onScriptPrepared().
    protected open fun onSetup() {}
    protected open fun onAttached() {}
    protected open fun doAttach() {}
    protected open fun onAttach() {}
    protected open fun onCreate() {}
    protected open fun subscribe() {}
    // Dog scripts' subscribe step; GrandpaDogScript runs its own from start(), so it is not called here.
    protected open fun subscribeEvents() {}
    protected open fun onEnterState() {}

    // Start hooks, run at the end of doStart (performAction() is ActionContext's).
    protected open fun onStart() {}
    protected open fun start() {}
    protected open fun setup() {}
    protected open fun onInit() {}
    protected open fun startAnimations() {}
    protected open fun execute() {}
    protected open fun onActivate() {}
    protected open fun checkThrowState() {}
    protected open fun checkGrandpaState() {}
    protected open fun onRun() {}
    protected open fun buildSteps() {}

    // Refill hooks, run from resetState() when the queue is empty.
    protected open fun onQueueEmpty() {}
    protected open fun buildQueue() {}
    protected open fun chooseIdleAnim() {}
    protected open fun scheduleScript() {}
    protected open fun updateDogAction() {}
    protected open fun tick() {}
    protected open fun onResume() {}
    protected open fun onLeave() {}

    // Per-frame hooks, run from doTick while the actor is alive.
    protected open fun onUpdate(deltaMs: Long) {}
    protected open fun doUpdate(deltaMs: Long) {}
    protected open fun updateTime(deltaMs: Long) {}
    protected open fun tick(deltaMs: Long) {}
    protected open fun updateAlpha(deltaMs: Long) {}
    protected open fun updateZSmoothing(deltaMs: Long) {}

    // Finish hooks, run from doFinish (onExit() is run by ActorScript.doFinish).
    protected open fun onDispose() {}
    protected open fun dispose() {}
    protected open fun doDispose() {}
    protected open fun detachSprite() {}
    protected open fun onHide() {}
    protected open fun doDetach() {}
    protected open fun registerListener() {}
    protected open fun stopAnimation() {}
    protected open fun onUpdate() {}

    /**
     * Runs from interrupt after the base interrupt and before the queue is flushed.
     */
    protected open fun onInterrupt() {}

    /**
     * Runs right after onApproachEntered and before approachCount is raised.
     */
    protected open fun onActorEntered(data: ApproachData) {}

    // Activity answer: getActivityResult → handleActivity → acceptActivity → onEvent → REJECT.
    protected open fun handleActivity(activityId: String): ActivityResult = acceptActivity(activityId)
    protected open fun acceptActivity(activityId: String): ActivityResult = onEvent(activityId)
    protected open fun onEvent(activityId: String): ActivityResult = ActivityResult.REJECT

    // Blend time between two clips, as SceneAnimator asks it: getTransitionTime → getMixDuration
    // → getTransitionDuration, so an override under any of the names takes part.
    open fun getTransitionTime(from: String, to: String): Float = getMixDuration(from, to)
    open fun getMixDuration(from: String, to: String): Float = getTransitionDuration(from, to)

    // Clip speed, as SceneAnimator asks it: getAnimationSpeed → getSpeedForAnimation.
    open fun getAnimationSpeed(trackIndex: Int, animName: String): Float = getSpeedForAnimation(trackIndex, animName)

    // Walk/turn clip for a turn in degrees: getAnimationForTurn → getWalkAnim → getWalkAnimation
    // → selectAnimation → selectAnimationForTurn.
    fun getAnimationForTurn(turn: Float, usePivot: Boolean): String = getWalkAnim(turn, usePivot)
    /**
     * The int heading becomes the turn in degrees and forward is passed as usePivot.
     */
    fun getAnimationForTurn(heading: Int, forward: Boolean): String = getWalkAnim(heading.toFloat(), forward)
    open fun getWalkAnim(turn: Float, usePivot: Boolean): String = getWalkAnimation(turn, usePivot)
    open fun getWalkAnimation(turn: Float, usePivot: Boolean): String = selectAnimation(turn, usePivot)
    open fun selectAnimation(turn: Float, usePivot: Boolean): String = selectAnimationForTurn(turn, usePivot)

    /**
     * Heading in degrees, in image space with x along the actor's facing, from the actor to nav
     * node route: 90 walks toward the viewer, -90 away from it. 0 for no route or an unknown node.
     */
    fun getDirectionFor(route: Int): Int {
        // A negative id, or one the graph lacks, gives 0 before any node is read.
        if (route < 0 || !nav.hasNodes(listOf(route))) return 0
        val d = getImageDelta(getCurrentPosition(), nav.getNode(route).getPosition())
        if (d.getData()[0] == 0f && d.getData()[1] == 0f) return 0
        // The absolute x makes the result lie in -90..90 whichever side the node is on, e.g. delta
        // (-3, 3) or (3, 3) both give 45.
        return Math.toDegrees(kotlin.math.atan2(d.getData()[1], kotlin.math.abs(d.getData()[0])).toDouble()).toInt()
    }

    // Actor and display.
    val actor: SpineActor @JvmName("actorValue") get() = getSpineActor()
    val spineActor: SpineActor @JvmName("spineActorValue") get() = getSpineActor()
    val character: SpineActor get() = getSpineActor()
    val displayActor: SpineActor get() = getSpineActor()
    fun spineActor(): SpineActor = getSpineActor()
    fun sceneActor(): SpineActor = getSpineActor()
    fun actor(): SpineActor = getSpineActor()
    fun mainActor(): SpineActor = getSpineActor()
    fun sceneSpine(): SpineActor = getSpineActor()
    fun ownerCat(): SpineActor = getSpineActor()
    fun walkActivity(): SpineActor = getSpineActor()
    fun mainSpine(): SpineObject = getSpineObject()
    val landscapeView: LandscapeView @JvmName("landscapeViewValue") get() = getLandscapeView()
    val villageLandscape: VillageLandscape get() = getLandscape()
    val worldContext: VillageArena @JvmName("worldContextValue") get() = getVillageArena()
    fun getWorldContext(): VillageArena = getVillageArena()
    fun context(): VillageArena = getVillageArena()
    fun getPixiContainer(): Container = pixiContainer
    // Spots and levels of the village (WalkTarget reads level depths from it).
    val effects: VillageSpots get() = getVillageArena().spots()

    // Track queue; a script class may give its own (GrandmaActivity).
    private val defaultTrackQueue: SceneAnimator by lazy { SceneAnimator(this) }
    open fun getTrackQueue(): SceneAnimator = defaultTrackQueue
    val animator: SceneAnimator get() = getTrackQueue()
    fun animator(): SceneAnimator = getTrackQueue()
    fun getTracks(): SceneAnimator = getTrackQueue()

    fun getCommandQueue(): CommandQueue = commandQueue
    fun actionQueue(): CommandQueue = commandQueue
    fun commands(): CommandQueue = commandQueue

    fun getMovement(): ActorPhysics = movement
    fun getMover(): ActorPhysics = movement
    fun getPhysics(): ActorPhysics = movement
    fun motion(): ActorPhysics = movement

    val soundPlayer: SoundPlayer @JvmName("soundPlayerValue") get() = getSoundPlayer()
    fun soundManager(): SoundPlayer = getSoundPlayer()

    val taskQueue: EventBus @JvmName("taskQueueValue") get() = getSceneTimeline()
    val eventBus: EventBus @JvmName("eventBusValue") get() = getSceneTimeline()
    fun getTaskQueue(): EventBus = getSceneTimeline()
    fun getEventBus(): EventBus = getSceneTimeline()
    fun eventBus(): EventBus = getSceneTimeline()
    fun getPlayer(): EventBus = getSceneTimeline()

    fun getNav(): NavGraph = nav
    fun getMap(): NavGraph = nav
    fun pathway(): NavGraph = nav
    fun setPath(graph: NavGraph) {
        nav = graph
    }

    fun getRandomStream(): Random = randomStream
    fun getRandom(): Random = randomStream
    fun rng(): Random = randomStream

    fun elapsed(): Float = getElapsedTime()
    fun getElapsedSec(): Float = getElapsedTime()

    val currentPosition: Point @JvmName("currentPositionValue") get() = getCurrentPosition()
    fun getCurrentPoint(): Point = getCurrentPosition()
    fun worldToImage(posWS: Point): Point = toImageSpace(posWS)

    val isDebugMode: Boolean @JvmName("isDebugModeValue") get() = isDebugMode()

    fun getChild(): AiNode? = getBehaviorTree()

    /**
     * Reinterprets the bits, e.g. flags -1 read as UInt is 4294967295; setFlags(UInt) converts
     * back without loss.
     */
    fun flags(): UInt = getFlags().toUInt()
    fun setFlags(flags: UInt) = setFlags(flags.toInt())
    fun setFlag(flag: Int) = setFlags(getFlags() or flag)
    fun isStartMode(flag: Int): Boolean = hasFlag(flag)

    fun setFacing(dir: Int) = setDirection(dir)
    fun setStartType(dir: Int) = setDirection(dir)
    fun getHeading(): Int = getDirection()

    // Applied to the actor at start (doStart first resets it to 1).
    private var speedFactor = 1.0f

    /**
     * Stored for the next doStart; it reaches the actor right away only while the script is
     * started and not finished.
     */
    fun setSpeedFactor(factor: Float) {
        speedFactor = factor
        if (isStarted && !isFinished()) getSpineActor().setSpeedFactor(factor)
    }

    // Plays animation on the skeleton attached at slot (e.g. the umbrella).
    fun playSlotAnimation(slot: String, animation: String, timeScale: Float) {
        // Forwards to the actor; the slot and clip names must exist on that attached skeleton.
        getSpineActor().playSlotAnimation(slot, animation, timeScale)
    }

    // Queue.
    fun add(command: ScriptCommand) = enqueue(command)
    fun addAction(command: ScriptCommand) = enqueue(command)
    fun addCommand(command: ScriptCommand) = enqueue(command)
    fun setCommand(command: ScriptCommand) = enqueue(command)
    fun enqueueDelay(value: Long) = enqueueWait(value)
    // A wait to be given its length (WaitAction.setDuration) before it is queued.
    fun createWaitCommand(): WaitAction = WaitAction(0L)
    fun delay(value: Long) = enqueueWait(value)
    fun pause(value: Long) = enqueueWait(value)
    fun enqueueCallback(callback: (ScriptCommand) -> Unit) = addCallback(callback)
    fun addEndCallback(callback: (ScriptCommand) -> Unit) = addCallback(callback)

    // The callback gets this script as its context.
    fun queueCallback(callback: (ActionContext) -> Unit) = addCallback { callback(this) }

    /**
     * Each of these queues an AnimationCommand at the back, whatever its name says; none plays at
     * once or waits.
     */
    fun playAnimation(name: String, loop: Boolean = false, blend: Boolean = false) = addPlayAnimation(name, loop, blend)
    fun playAnim(name: String, loop: Boolean = false, blend: Boolean = false) = addPlayAnimation(name, loop, blend)
    fun playAnimNoLoop(name: String, loop: Boolean = false, blend: Boolean = false) = addPlayAnimation(name, loop, blend)
    fun playAnimationWait(name: String, loop: Boolean = false, blend: Boolean = false) = addPlayAnimation(name, loop, blend)
    fun playAnimationAsync(name: String, loop: Boolean = false, blend: Boolean = false) = addPlayAnimation(name, loop, blend)
    fun playAnimationNow(name: String, loop: Boolean = false, blend: Boolean = false) = addPlayAnimation(name, loop, blend)
    fun playTrackAnimations(name: String, loop: Boolean = false, blend: Boolean = false) = addPlayAnimation(name, loop, blend)
    fun startAnimation(name: String, loop: Boolean = false, blend: Boolean = false) = addPlayAnimation(name, loop, blend)
    fun addAnimation(name: String, loop: Boolean = false, blend: Boolean = false) = addPlayAnimation(name, loop, blend)
    fun enqueueAnimation(name: String, loop: Boolean = false, blend: Boolean = false) = addPlayAnimation(name, loop, blend)
    fun playSequence(name: String, loop: Boolean = false, blend: Boolean = false) = addPlayAnimation(name, loop, blend)
    fun playScriptAnimation(name: String, loop: Boolean = false, blend: Boolean = false) = addPlayAnimation(name, loop, blend)

    // Sub-scripts, queued like add().
    fun playScript(script: ActionContext, onFinish: ((ActionContext) -> Unit)? = null) = add(script, onFinish)
    fun enqueueScript(script: ActionContext, onFinish: ((ActionContext) -> Unit)? = null) = add(script, onFinish)
    fun startActivity(script: ActionContext, onFinish: ((ActionContext) -> Unit)? = null) = add(script, onFinish)
    fun pushBehavior(script: ActionContext, onFinish: ((ActionContext) -> Unit)? = null) = add(script, onFinish)
    fun setBehavior(script: ActionContext, onFinish: ((ActionContext) -> Unit)? = null) = add(script, onFinish)
    fun playFirstStep(script: ActionContext, onFinish: ((ActionContext) -> Unit)? = null) = add(script, onFinish)
    fun playTask(script: ActionContext, onFinish: ((ActionContext) -> Unit)? = null) = add(script, onFinish)
    fun addScript(script: ActionContext, onFinish: ((ActionContext) -> Unit)? = null) = add(script, onFinish)
    fun startScript(script: ActionContext, onFinish: ((ActionContext) -> Unit)? = null) = add(script, onFinish)
    fun runActivity(script: ActionContext, onFinish: ((ActionContext) -> Unit)? = null) = add(script, onFinish)
    fun startAction(script: ActionContext, onFinish: ((ActionContext) -> Unit)? = null) = add(script, onFinish)
    fun addSubScript(script: ActionContext, onFinish: ((ActionContext) -> Unit)? = null) = add(script, onFinish)
    fun runSubScript(script: ActionContext, onFinish: ((ActionContext) -> Unit)? = null) = add(script, onFinish)
    /** Starts [script] at once on an empty queue, else queues it after what is there (PetCatScene queues it after its clips). */
    fun runScript(script: ActionContext) = if (commandQueue.isEmpty()) runScript(script, null) else add(script)

    // AI (behaviour tree) of this script.
    fun startChild(node: AiNode?) = setBehaviorTree(node)
    fun startInteraction(node: AiNode?) = setBehaviorTree(node)
    fun joinActivity(node: AiNode?) = setBehaviorTree(node)
    fun resumeActivity(node: AiNode?) = setBehaviorTree(node)
    fun startScript(node: AiNode?) = setBehaviorTree(node)
    fun startActivity(node: AiNode?) = setBehaviorTree(node)
    fun setAI(func: (LandscapeScript) -> Unit) = injectAI(func)

    // Read by the CommandQueue when it runs empty: refill through the AI function or resetState().
    var refillOnEmpty = true
    /**
     * The CommandQueue calls this to get the AI function that refills it when empty.
     */
    fun getOnQueueEmpty(): ((LandscapeScript) -> Unit)? = getAiFunction()

    /**
     * Runs one frame of this script as a sub-script (ScriptCommandWrapper): doTick, then its own
     * queue, which doTick ticks only for a root script.
     */
    fun tickSubScript(deltaMs: Long) {
        tickScript(deltaMs)
        // Skipped for a root script, whose queue doTick already ticks, and after finish;
        // milliseconds become seconds here too.
        if (getParent() != null && !isFinished()) commandQueue.tick(deltaMs / 1000.0f)
    }

    // True once the script has finished (Java reads the field).
    @JvmField
    var isEnded = false

    // Unbinds this script from its actor, which is then free for another one.
    fun clear() {
        // Does nothing if another script is bound; it does not stop this script's queue.
        if (getSpineActor().getScript() == this) {
            getSpineActor().script = null
            getSpineActor().setBusy(false)
        }
    }

    // Placement.
    fun setNode(nodeId: Int, x: Float = 0.0f, y: Float = 0.0f) = setPositionToNode(nodeId, x, y)
    protected fun placeAt(nodeId: Int, x: Float = 0.0f, y: Float = 0.0f) = spawn(nodeId, x, y)
    protected fun teleportToNode(nodeId: Int, x: Float = 0.0f, y: Float = 0.0f) = spawn(nodeId, x, y)
    protected fun placeAt(worldPos: Point) = moveTo(worldPos)
    protected fun moveTo(nodeId: Int, offset: Point) = setPositionToNodeWithOffset(nodeId, offset)
    /**
     * The single offset moves along x only; z gets 0.
     */
    protected fun setPositionToNodeWithOffset(nodeId: Int, xOffset: Float) = spawn(nodeId, xOffset)

    /**
     * All three forward to loadSkeleton, so the actor's name is used as the atlas prefix.
     */
    protected fun addSpineActor(skeletonName: String, animationName: String, defaultScale: Float, callback: (SpineActor) -> Unit = {}): SpineActor =
        loadSkeleton(skeletonName, animationName, defaultScale, callback)
    protected fun createSpineActor(skeletonName: String, animationName: String, defaultScale: Float, callback: (SpineActor) -> Unit = {}): SpineActor =
        loadSkeleton(skeletonName, animationName, defaultScale, callback)
    protected fun spawnSpine(skeletonName: String, animationName: String, defaultScale: Float, callback: (SpineActor) -> Unit = {}): SpineActor =
        loadSkeleton(skeletonName, animationName, defaultScale, callback)

    /**
     * State for one watched actor. cachedActor, approachCount and isInside are filled in by
     * updateApproaches; as a data class, equality covers these changing fields too.
     */
    data class ApproachData(
        val actorName: String,
        var cachedActor: SpineActor? = null,
        val dist: Float,
        var approachCount: Int = 0,
        var isInside: Boolean = false
    ) {
        // Starts with no cached actor, a count of 0 and outside.
        constructor(actorName: String, distance: Float) : this(actorName, null, distance)
    }

    /**
     * A custom timeline event whose source is this script, unlike the plain "appear" event
     * scheduled in doInit.
     */
    inner class AppearAction(actionName: String) : EventBus.Event(actionName, this@LandscapeScript, isCustom = true)

    companion object
}
