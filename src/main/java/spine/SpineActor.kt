/*
 * Wraps a spine object in an engine Actor and gives scripts one shared surface. load builds the
 * spine object, and setSpineObject installs its default clip and skin before onLoadFinish fires.
 * runScript binds one script at a time and marks the actor busy. When that script's finish signal
 * fires, onScriptEnded releases the actor and runs the finish callback, doScriptFinish and the
 * whenFree waiters, unless a replacement is under way. tick drives the script, and preUpdate and
 * postUpdate around each move record whether it moved.
 */
package spine

import action.ActionContext
import app.scene.VillageActivity
import geom.Point
import geom.Vector3
import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.TraceGraphics
import rs.core.event.Signal
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spot.SpotType
import village.LandscapeScript
import village.VillageArena
import village.VillageLandscape

/**
 * Spine-backed actor or prop, the base of every village actor. It holds its spine object, its
 * skeleton files, speeds and walk mode, runs one script at a time (ticked with the actor) and keeps
 * the activity/interaction state other actors and scenes check before they join it.
 */
open class SpineActor() : Actor() {
    constructor(landscapeView: LandscapeView?) : this() {
        view = landscapeView
    }

    /** A prop over an already loaded spine object; the factory is the landscape's sprite factory. */
    constructor(spriteFactory: Any?, spineObject: SpineObject?) : this() {
        this.spriteFactory = spriteFactory
        // A null spine object leaves the prop unloaded until load or setSpineObject runs.
        if (spineObject != null) setSpineObject(spineObject)
    }

    /**
     * The same as passing null: the prop gets its skeleton later.
     */
    constructor(spriteFactory: Any?) : this(spriteFactory, null)

    /** A prop living in the same landscape as [owner]. */
    constructor(owner: SpineActor) : this(owner.view)

    /**
     * Backing field for landscapeView; it stays null for props made from a sprite factory.
     */
    private var view: LandscapeView? = null

    /** The view the actor is shown in; throws for a prop made without one. */
    var landscapeView: LandscapeView
        get() = view ?: error("$name has no landscape view")
        set(v) { view = v }
    /**
     * Set only by the sprite-factory constructors, otherwise null.
     */
    var spriteFactory: Any? = null
        private set

    // ---- skeleton files -------------------------------------------------------------------

    var baseName: String = ""
    /**
     * load joins skeletonDir and this with "/" into the spine object's path, dropping empty parts.
     */
    var fileName: String = ""
    var atlasName: String = ""
    var skeletonDir: String = ""
    var atlasDir: String = ""
    var skeletonFiles: Array<String> = emptyArray()
    var standAnimation: String = ""
    /**
     * setSpineObject loops this on track 0 if the skeleton has it; an empty name leaves track 0
     * empty.
     */
    var defaultAnimation: String = ""
    /**
     * Applied only inside setSpineObject, so changing it after the load does not re-skin the
     * skeleton.
     */
    var skinName: String? = null
    var defaultSkin: String? = null
    val skinSet: String? get() = skinName
    var layerIndex: Int = 0
    var offsetX: Float = 0f
    var offsetY: Float = 0f
    var width: Float = 0f
    var sortMode: Int = 0
    var zOrder: Int = 0
    var isInteractive: Boolean = false

    @JvmName("fileNameSet") fun setFileName(v: String) { fileName = v }
    @JvmName("atlasNameSet") fun setAtlasName(v: String) { atlasName = v }
    @JvmName("skeletonDirSet") fun setSkeletonDir(v: String) { skeletonDir = v }
    @JvmName("atlasDirSet") fun setAtlasDir(v: String) { atlasDir = v }
    @JvmName("skeletonFilesSet") fun setSkeletonFiles(v: Array<String>) { skeletonFiles = v }
    fun setSkeletonNames(v: Array<String>) { skeletonFiles = v }
    @JvmName("defaultAnimationSet") fun setDefaultAnimation(v: String) { defaultAnimation = v }
    /**
     * Sets defaultAnimation, which takes effect only at the next setSpineObject.
     */
    fun setAnimationName(v: String) { defaultAnimation = v }
    @JvmName("sortModeSet") fun setSortMode(v: Int) { sortMode = v }
    @JvmName("zOrderSet") fun setZOrder(v: Int) { zOrder = v }
    @JvmName("interactiveSet") fun setInteractive(v: Boolean) { isInteractive = v }

    // ---- spine object ---------------------------------------------------------------------

    private var spineObj: SpineObject? = null

    /** Throws while the skeleton is not loaded yet. */
    val spineObject: SpineObject
        get() = spineObj ?: error("$name: spine object is not loaded")

    /**
     * These getters all go through spineObject, so each one throws before the load.
     */
    @JvmName("spineObjectGet") fun getSpineObject(): SpineObject = spineObject
    val spine: SpineObject get() = spineObject
    fun spine(): SpineObject = spineObject
    @JvmName("spineGet") fun getSpine(): SpineObject = spineObject
    fun sprite(): SpineObject = spineObject
    fun getSkeleton() = spineObject.skeleton

    /** Installs a loaded spine object as this actor's content and fires the load signals. */
    fun setSpineObject(obj: SpineObject) {
        // Order matters: content, default clip and skin are in place before the hooks and the
        // signal run, so listeners see a ready skeleton. A second call replaces the object and
        // fires the signal again.
        spineObj = obj
        content = obj
        if (defaultAnimation.isNotEmpty() && obj.state.hasAnimation(defaultAnimation)) {
            obj.state.setAnimation(0, defaultAnimation, true)
        }
        skinName?.let { obj.skeleton.setSkin(it) }
        onSkeletonLoaded()
        onSkinReady()
        onLoadFinish.dispatch(this)
    }

    @JvmName("isLoadedFn") fun isLoaded(): Boolean = spineObj != null
    val isLoaded: Boolean get() = spineObj != null

    /** Loads the skeleton files through the landscape and reports when done. */
    fun load(onLoaded: (SpineActor) -> Unit) {
        // Registers the callback first; because setSpineObject runs before load returns, the
        // callback has run by then. Example: skeletonDir "actors" and fileName "cow" give
        // "actors/cow", and an empty skeletonDir gives just "cow".
        whenLoaded(onLoaded)
        if (spineObj == null) {
            setSpineObject(SpineObject(listOf(skeletonDir, fileName).filter { it.isNotEmpty() }.joinToString("/"), skeletonFiles))
        }
    }

    /** The engine loads an actor's skeleton when the actor joins the stage. */
    override fun doStageAdded() {
        // When the engine adds the actor to the stage, loads with no callback if no skeleton is
        // there yet.
        if (!isLoaded) load {}
    }

    /** Fires once per load; listeners added after the load run at once through whenLoaded. */
    val onLoadFinish = Signal<SpineActor>()
    val loadSignal: Signal<SpineActor> get() = onLoadFinish

    fun whenLoaded(fn: (SpineActor) -> Unit) {
        // A callback added after the load runs at once and is not kept; one added before it runs
        // once on the next onLoadFinish.
        if (isLoaded) fn(this) else onLoadFinish.addOnce(fn)
    }

    fun onLoaded(fn: (SpineActor) -> Unit) = whenLoaded(fn)
    fun onSpineLoaded(fn: (SpineActor) -> Unit) = whenLoaded(fn)
    fun addOnReady(fn: (SpineActor) -> Unit) = whenLoaded(fn)
    fun setOnCreate(fn: (SpineActor) -> Unit) = whenLoaded(fn)

    /**
     * Hooks for subclasses, called by setSpineObject after content, clip and skin are set and
     * before onLoadFinish.
     */
    protected open fun onSkeletonLoaded() {}
    protected open fun onSkinReady() {}

    val tracks: Array<SpineTrackEntry?>
        get() = if (spineObj == null) arrayOfNulls(TRACK_COUNT) else Array(TRACK_COUNT) { spineObject.state.getCurrent(it) }

    @JvmName("tracksGet") fun getTracks(): Array<SpineTrackEntry?> = tracks
    val trackEntries: Array<SpineTrackEntry?> get() = tracks
    @JvmName("trackEntriesGet") fun getTrackEntries(): Array<SpineTrackEntry?> = tracks
    fun tracks(): Array<SpineTrackEntry?> = tracks
    fun getAnimations(): Array<SpineTrackEntry?> = tracks
    /**
     * One name per track, null for an empty one; GrandmaBench reads index 0 to learn grandpa's
     * current clip.
     */
    val trackAnimationNames: Array<String?> get() = Array(TRACK_COUNT) { tracks[it]?.animationName }
    /** Length in seconds of the clip on track 0. */
    fun getDuration(): Float = tracks[0]?.trackDuration ?: 0f
    /**
     * Empty tracks are skipped, so positions in this array do not match track numbers.
     */
    fun getAnimationNames(): Array<String> = tracks.mapNotNull { it?.animationName }.toTypedArray()

    fun clearTracks() {
        spineObj?.state?.clearTracks()
    }

    /**
     * Returns null and plays nothing before the load.
     */
    fun playTrack(track: Int, name: String, loop: Boolean): SpineTrackEntry? = spineObj?.state?.setAnimation(track, name, loop)

    /** The walk clip now moving the actor, as started by the script's move state. */
    var moveClip: Pair<String, SpineTrackEntry>? = null
        private set
    /**
     * Only records the pair in moveClip and plays nothing; the Int overload above is the one that
     * plays.
     */
    fun playTrack(animation: String, entry: SpineTrackEntry) {
        moveClip = Pair(animation, entry)
    }
    /**
     * Both play name once on track 0, replacing what was there; subclasses may override
     * playAnimation.
     */
    fun setAnimation(name: String): SpineTrackEntry? = playTrack(0, name, false)
    open fun playAnimation(name: String): SpineTrackEntry? = playTrack(0, name, false)

    /** Speed multiplier per animation name and track time; null means the default speed. */
    var animationSpeedProvider: ((String, Float) -> Float)? = null
    /**
     * Another name for animationSpeedProvider; setting either one sets both.
     */
    var traceLayer: ((String, Float) -> Float)?
        get() = animationSpeedProvider
        set(v) { animationSpeedProvider = v }
    fun setTimeResolver(f: ((String, Float) -> Float)?) { animationSpeedProvider = f }
    @JvmName("animationSpeedProviderSet") fun setAnimationSpeedProvider(f: ((String, Float) -> Float)?) { animationSpeedProvider = f }

    /** Time scale of the clips playing now (walk speed-ups, slow motion). */
    var animationSpeed: Float = 1f
        set(v) {
            field = v
            // Rescales only the clips on the tracks now; a clip started later through playTrack
            // keeps its own scale.
            tracks.forEach { it?.timeScale = v }
        }
    @JvmName("animationSpeedSet") fun setAnimationSpeed(v: Float) { animationSpeed = v }
    fun setTimeScale(v: Float) { animationSpeed = v }

    /** Extra skeletons shown in a slot of this one (a bucket in a hand, ...). */
    private val extraSpines = mutableMapOf<String, String>()
    /**
     * One skeleton per name; adding a name again replaces its skeleton.
     */
    fun addSpine(name: String, skeleton: String) { extraSpines[name] = skeleton }
    fun removeSpine(name: String) { extraSpines.remove(name) }

    /** Moves the extra skeleton [name] from draw layer [from] to [to], with its offset. */
    fun moveSpine(from: Int, to: Int, name: String, parent: Any?, delay: Float, duration: Float, offset: Point) {
        // Stores the target layer and offset only for names added through addSpine; other names
        // are ignored.
        if (name in extraSpines) spineOffsets[name] = Pair(to, offset)
    }
    private val spineOffsets = mutableMapOf<String, Pair<Int, Point>>()

    // ---- speeds and walk mode -------------------------------------------------------------

    var speedFactor: Float = 1f
    @JvmName("speedFactorGet") fun getSpeedFactor(): Float = speedFactor
    @JvmName("speedFactorSet") fun setSpeedFactor(v: Float) { speedFactor = v }
    var moveSpeed: Float = 80f
    @JvmName("moveSpeedGet") fun getMoveSpeed(): Float = moveSpeed
    @JvmName("moveSpeedSet") fun setMoveSpeed(v: Float) { moveSpeed = v }
    var runSpeed: Float = 160f
    @JvmName("runSpeedGet") fun getRunSpeed(): Float = runSpeed
    var walkSpeed: Float = 80f
    @JvmName("walkSpeedGet") fun getWalkSpeed(): Float = walkSpeed
    var sideSpeed: Float = 60f
    @JvmName("sideSpeedGet") fun getSideSpeed(): Float = sideSpeed
    var diagonalSpeed: Float = 70f
    @JvmName("diagonalSpeedGet") fun getDiagonalSpeed(): Float = diagonalSpeed
    var frontSpeed: Float = 50f
    @JvmName("frontSpeedGet") fun getFrontSpeed(): Float = frontSpeed

    /** How the body turns while walking: following the direction flag, or by turn clips. */
    var rotationMode: RotationMode = RotationMode.BY_DIRECTION
    @JvmName("rotationModeGet") fun getRotationMode(): RotationMode = rotationMode
    var walkTimeScale: Float = 1f
    @JvmName("walkTimeScaleGet") fun getWalkTimeScale(): Float = walkTimeScale
    /**
     * Writes moveSpeed, while getSpeed below returns speedFactor, so the two do not round-trip.
     */
    fun setSpeed(v: Float) { moveSpeed = v }
    /** Multiple of the normal walk velocity. */
    fun getSpeed(): Float = speedFactor

    /** Walk clip prefix: "walk", "run", ... */
    var walkMode: String = "walk"
    @JvmName("walkModeGet") fun getWalkMode(): String = walkMode
    @JvmName("walkModeSet") fun setWalkMode(v: String) { walkMode = v }
    /**
     * movementMode and getBaseAnimation return walkMode as well.
     */
    fun movementMode(): String = walkMode
    fun getBaseAnimation(): String = walkMode

    /** Share of the walk speed used when slowing down near a target. */
    var approachFactor: Float = 1f
    /**
     * Returns 1 while isIdle holds; otherwise it returns speedFactor.
     */
    open fun onAIStopped(): Float = if (isIdle()) 1f else speedFactor

    var pseudoZ: Float = 0f
    @JvmName("pseudoZSet") fun setPseudoZ(v: Float) { pseudoZ = v }

    var isDebugMode = false
    fun isDebugEnabled(): Boolean = isDebugMode
    var isAutoFinish: Boolean = false
    @JvmName("isAutoFinishFn") fun isAutoFinish(): Boolean = isAutoFinish
    var isActive: Boolean = true
    @JvmName("activeSet") fun setActive(v: Boolean) { isActive = v }

    enum class InertiaMode { INERTIA, NO_INERTIA }
    typealias MoveMode = InertiaMode
    typealias Inertia = InertiaMode
    enum class RotationMode { BY_DIRECTION, BY_ANIMATION }

    // ---- position -------------------------------------------------------------------------

    val worldPositionXZ: Point
        get() = Point(worldX, worldZ)
    @JvmName("worldPositionXZGet") fun getWorldPositionXZ(): Point = worldPositionXZ

    /** Ground position (x, z) for [setWorldPosition]. */
    @JvmName("worldPositionPointGet") fun getWorldPosition(): Point = worldPositionXZ

    fun setWorldPosition(p: Point) = setWorldPositionXZ(p)
    /**
     * Includes worldY, unlike worldPositionXZ.
     */
    val worldPosition: Vector3 get() = Vector3(worldX, worldY, worldZ)

    /** Re-applies the world position to the display (after a direct change of the fields). */
    fun applyPosition() = updateTransform()
    /**
     * Screen position is world x and y times screenScale, and z plays no part. Example: worldX 200
     * with scale 0.5 gives screenX 100.
     */
    open fun updateTransform() {
        screenX = worldX * screenScale
        screenY = worldY * screenScale
    }

    var screenX: Float = 0f
    @JvmName("screenXSet") fun setScreenX(v: Float) { screenX = v }
    @JvmName("screenXGet") fun getScreenX(): Float = screenX
    var screenY: Float = 0f
    @JvmName("screenYGet") fun getScreenY(): Float = screenY
    var screenScale: Float = 1f
    @JvmName("screenScaleGet") fun getScreenScale(): Float = screenScale

    /** World x just past the viewport edge on the side the actor faces in [dir]. */
    fun getOffViewportWorldX(dir: Int): Float {
        // With the fixed range and margin, dir 1 gives -1000 - 150 = -1150, and any other value
        // gives 1150.
        val range = getViewportWorldXRange()
        return if (dir == 1) range.start - OFFSCREEN_MARGIN else range.end + OFFSCREEN_MARGIN
    }

    /** The world x span the viewport shows. */
    fun getViewportWorldXRange(): WorldRange = WorldRange(-VIEWPORT_HALF_WIDTH, VIEWPORT_HALF_WIDTH)
    /**
     * Side 1 is the left edge, -1000; any other value is the right edge, 1000.
     */
    fun getViewportSideWorldX(side: Int): Float =
        if (side == 1) getViewportWorldXRange().start else getViewportWorldXRange().end

    data class WorldRange(val start: Float, val end: Float)

    /** Where a walk leads; null stops steering. */
    var moveTarget: Any? = null
        private set
    /**
     * The only public way to set moveTarget; stop and resetState clear it.
     */
    fun setTarget(t: Any?) { moveTarget = t }

    /** Placed in the world at least once (a script has moved it). */
    fun hasPosition(): Boolean = spawned

    /** The landscape model the actor's view shows. */
    fun getLandscape() = landscapeView.getLandscape()

    /** The arena this actor lives in. */
    val villageArena: VillageArena get() = (getLandscape() as VillageLandscape).getArena()

    /** The debug trail drawn behind the actor, while shown. */
    var trace: TraceGraphics? = null

    /** Clip and speed played by the skeleton attached in each slot (the umbrella, ...). */
    val slotAnimations = mutableMapOf<String, Pair<String, Float>>()
    /**
     * One clip per slot, and a second call for the same slot replaces it; the call only records
     * the pair.
     */
    fun playSlotAnimation(slot: String, animation: String, timeScale: Float) {
        slotAnimations[slot] = Pair(animation, timeScale)
    }

    /** Set once the actor has its skeleton and has been placed for scripts. */
    var isInitialized = false
        private set

    /**
     * Loads before setting the flag if needed, and the load has finished by the time the flag is
     * true.
     */
    fun initialize() {
        if (!isLoaded) load {}
        isInitialized = true
    }

    var route: Int = -1
    var poseName: String = ""

    /**
     * Starts at ANY, which Horse.start treats as not yet placed.
     */
    private var spotTypeValue: SpotType.BenchSpot = SpotType.BenchSpot.ANY
    val spotType: SpotType.BenchSpot get() = spotTypeValue
    /**
     * Open so subclasses can react; setSpot, the spot property and the SpotType overload all go
     * through it.
     */
    open fun setSpotType(t: SpotType.BenchSpot) { spotTypeValue = t }
    /** Takes the place of a spot object (an interaction's spot; spot.SpotType is its one concrete kind). */
    fun setSpotType(spot: SpotType) = setSpotType(spot.kind)
    @JvmName("spotSet") fun setSpot(t: SpotType.BenchSpot) = setSpotType(t)
    var spot: SpotType.BenchSpot
        get() = spotTypeValue
        set(v) { setSpotType(v) }

    // ---- script ---------------------------------------------------------------------------

    private var currentScriptValue: LandscapeScript? = null
    /**
     * The callback given to runScript; it runs once when that script ends and is then dropped.
     */
    private var onScriptFinish: (() -> Unit)? = null
    /**
     * whenFree callbacks, run in call order once no script holds the actor, and cleared by
     * dispose.
     */
    private val freeWaiters = ArrayDeque<() -> Unit>()

    /**
     * Assigning this directly starts nothing and leaves busy as it was; attachScript syncs busy
     * afterwards.
     */
    override var script: LandscapeScript?
        get() = currentScriptValue
        set(v) { currentScriptValue = v }
    @JvmName("scriptGet") fun getScript(): LandscapeScript? = currentScriptValue

    /** True while a script holds the actor. */
    var busy: Boolean = false
    /**
     * Setting false here also fires onFree and runs the waiters, whereas assigning the busy
     * property directly does neither.
     */
    @JvmName("busySet") fun setBusy(v: Boolean) {
        busy = v
        if (!v) runFreeWaiters()
    }
    fun isBusy(): Boolean = busy
    fun isWaiting(): Boolean = !busy && freeWaiters.isNotEmpty()
    /** True while someone waits in [whenFree], busy or not. */
    fun hasFreeWaiters(): Boolean = freeWaiters.isNotEmpty()
    fun isReady(): Boolean = isLoaded && !isDisposed
    /**
     * True when no script holds the actor, or when one does but the last scripted tick did not
     * move it.
     */
    fun isIdle(): Boolean = !busy || !isMoving
    var isPaused: Boolean = false
    @JvmName("isPausedFn") fun isPaused(): Boolean = isPaused
    fun resume() { isPaused = false }
    val isSpawned: Boolean get() = spawned
    @JvmName("isSpawnedFn") fun isSpawned(): Boolean = spawned
    /**
     * Set by postUpdate on the first scripted tick and never cleared here.
     */
    private var spawned = false
    /**
     * postUpdate sets this from the position change in a tick, and stop clears it.
     */
    private var isMoving = false
    /**
     * The position preUpdate saves for postUpdate to compare against.
     */
    private var lastX = 0f
    private var lastZ = 0f

    /** True while [runScript] cancels the script it replaces: the actor goes on to the new one, not back to idle or to its waiters. */
    private var replacing = false

    /** Binds [script] to this actor and starts it, replacing (cancelling) the current one. */
    fun runScript(script: LandscapeScript, onFinish: (() -> Unit)? = null) {
        // replacing is true only during the cancel. If the old script's end fires then,
        // onScriptEnded releases it and runs its callback, but skips doScriptFinish and the
        // waiters, because the new script follows at once.
        replacing = true
        currentScriptValue?.let { if (!it.isFinished()) it.cancel() }
        replacing = false
        currentScriptValue = script
        onScriptFinish = onFinish
        // Busy is set before launch, so whenFree calls made during launch wait for this script.
        busy = true
        script.onFinishSignal.add { onScriptEnded(script) }
        // Launched last, so a script that ends inside launch finds itself current and is released
        // normally.
        script.launch(this)
    }

    /**
     * All four start a script exactly as runScript does, with no finish callback.
     */
    fun addActor(script: LandscapeScript) = runScript(script)
    fun startActivity(script: LandscapeScript) = runScript(script)
    fun runHorseScript(script: LandscapeScript) = runScript(script)
    fun setBehaviorTree(script: LandscapeScript) = runScript(script)

    /**
     * Example: with A running, runScript(B) cancels A. A's end clears the actor and runs A's
     * callback, then stops at replacing. A finish signal from A arriving later fails the first
     * check, because B is current.
     */
    private fun onScriptEnded(script: LandscapeScript) {
        if (currentScriptValue !== script) return
        currentScriptValue = null
        busy = false
        // Cleared before the call, so a callback that starts another script with its own callback
        // keeps that new one.
        val cb = onScriptFinish
        onScriptFinish = null
        cb?.invoke()
        if (replacing) return
        doScriptFinish(script)
        // If doScriptFinish started a new script, busy is true again and the waiters stay queued.
        runFreeWaiters()
    }

    /** Called when the actor's script ends; the actor may go back to idle here. */
    protected open fun doScriptFinish(script: ActionContext) {}

    /** Cancels the current script. */
    open fun cancel() {
        // If the cancel fires the finish signal, onScriptEnded runs with replacing false, so
        // doScriptFinish and the waiters run.
        currentScriptValue?.let { if (!it.isFinished()) it.cancel() }
    }

    /** Releases the actor from its script as the script's end does (callback, doScriptFinish, waiters). */
    fun detachScript() {
        // A second call finds no current script and does nothing, and a later finish signal from
        // the detached script is ignored.
        currentScriptValue?.let { onScriptEnded(it) }
    }

    fun attachScript() {
        // Syncs busy with whether a script is set, after a direct assignment to script; it does
        // not run waiters when busy becomes false.
        busy = currentScriptValue != null
    }

    /** Runs [fn] now if no script holds the actor, otherwise when it is released. */
    fun whenFree(fn: () -> Unit) {
        // Example: two calls while busy are queued and run in that order when the script ends.
        if (!busy) fn() else freeWaiters.addLast(fn)
    }

    fun runWhenFree(fn: (SpineActor) -> Unit) = whenFree { fn(this) }

    /** Fires each time the actor is released by its script. */
    val onFree = Signal<SpineActor>()

    private fun runFreeWaiters() {
        // onFree fires before the waiters, and only while free. A waiter that starts a script
        // stops the loop and leaves the rest for the next release.
        if (!busy) onFree.dispatch(this)
        while (!busy && freeWaiters.isNotEmpty()) freeWaiters.removeFirst().invoke()
    }

    /** Stops the walk: the move target is dropped, so the script's steering has nothing to follow. */
    open fun stop() {
        // Also clears isMoving, so isIdle holds until the next scripted move.
        moveTarget = null
        isMoving = false
    }

    fun stopMoving() = stop()

    fun release() {
        // Ends the activity, keeping it as lastTag, and drops the interaction; the interaction
        // setter also clears allowedInteraction.
        finishActivity()
        interaction = null
    }

    /** Back to the plain standing state: no tracks, no activity, no target. */
    open fun resetState() {
        // Setting activity to null goes through its setter, so arrived resets too; unlike
        // finishActivity, lastTag is left unchanged.
        clearTracks()
        moveTarget = null
        activity = null
    }

    fun reset() = resetState()

    /** Advances the spine object and the current script by [deltaMs]. */
    override fun tick(deltaMs: Long) {
        // super.tick runs even while paused or disposed; only onUpdate and the script tick are
        // skipped. onUpdate gets seconds (16 ms gives 0.016) and the script gets milliseconds.
        super.tick(deltaMs)
        // The spine object is the content child, so super.tick has advanced its animations.
        if (isDisposed || isPaused || spineObj == null) return
        onUpdate(deltaMs / 1000f)
        // Only a started, unfinished script is ticked, so a script that is set but not yet
        // launched waits.
        currentScriptValue?.let { if (it.isStarted && !it.isFinished()) it.tickScript(deltaMs) }
    }

    protected open fun onUpdate(dt: Float) {}

    /** Called by the script before it moves the actor in a tick. */
    fun preUpdate() {
        lastX = worldX
        lastZ = worldZ
    }

    /** Called by the script after it moved the actor in a tick. */
    fun postUpdate() {
        // Uses an exact float compare, so any change in x or z counts as moving. spawned turns
        // true on the first call, whether or not the actor moved.
        isMoving = worldX != lastX || worldZ != lastZ
        spawned = true
        updateTransform()
        if (isMoving) onMove?.invoke(this)
    }

    /**
     * Holds a single listener; setOnMove replaces it.
     */
    private var onMove: ((SpineActor) -> Unit)? = null

    /** Called with the actor after each tick in which a script moved it. */
    fun setOnMove(fn: (SpineActor) -> Unit) {
        onMove = fn
    }

    override fun dispose() {
        // The waiters are cleared before the cancel, so a release caused by the cancel runs none
        // of them.
        freeWaiters.clear()
        cancel()
        super.dispose()
    }

    // ---- activity and interactions --------------------------------------------------------

    /** Id of the activity the actor is in, or null. */
    var activity: String? = null
        set(v) {
            field = v
            // Any new value, null included, resets arrived, so the current* getters report the new
            // activity as on its way until arrive is called.
            arrived = false
        }
    @JvmName("activitySet") fun setActivity(v: String?) { activity = v }
    // Set by the actor's part script once it has reached the interaction; until then the
    // current* names below report the activity as "on its way".
    private var arrived = false
    fun arrive() { arrived = true }
    @JvmName("activityGet") fun getActivity(): String? = activity
    fun getStartedActivity(): String? = activity
    fun activeActivityName(): String? = activity
    /**
     * These return null once arrive has been called, whereas getActivity and activeActivityName
     * return the activity either way.
     */
    fun currentActivity(): String? = activity.takeIf { !arrived }
    fun currentActivityId(): String? = activity.takeIf { !arrived }
    fun currentTarget(): String? = activity.takeIf { !arrived }
    fun getTarget(): String? = activity.takeIf { !arrived }
    /**
     * Returns the interaction allowed through allowInteraction, not the activity.
     */
    fun getWaitingActivity(): String? = allowedInteraction
    val currentTag: String? get() = activity.takeIf { !arrived }
    val lastTag: String? get() = lastActivity
    /**
     * Written only by finishActivity.
     */
    private var lastActivity: String? = null

    fun finishActivity() {
        // Example: activity "duet" becomes lastTag "duet", and activity and arrived reset.
        lastActivity = activity
        activity = null
    }

    fun clearActivity() = finishActivity()
    fun isInteracting(name: String): Boolean = activity == name

    /**
     * Cleared whenever interaction is set to null.
     */
    private var allowedInteraction: String? = null

    /** Lets the interaction [name] take this actor (the partner checks it before joining). */
    fun allowInteraction(name: String) {
        allowedInteraction = name
    }

    /**
     * Example: after allowInteraction("petting"), this is true for "petting" until the interaction
     * is cleared. A running activity of the same name also counts, and the five names below all
     * ask this.
     */
    fun isInteractionAllowed(name: String): Boolean = allowedInteraction == name || activity == name
    fun hasActivity(name: String): Boolean = isInteractionAllowed(name)
    fun isRunning(name: String): Boolean = isInteractionAllowed(name)
    fun isAvailable(name: String): Boolean = isInteractionAllowed(name)
    fun isTagged(name: String): Boolean = isInteractionAllowed(name)
    fun canJoin(name: String): Boolean = isInteractionAllowed(name)

    /** The duet the actor takes part in. */
    var interaction: VillageActivity? = null
        set(v) {
            field = v
            // Only null clears the allowance; setting a new interaction keeps it.
            if (v == null) allowedInteraction = null
        }
    @JvmName("interactionSet") fun setInteraction(v: VillageActivity?) { interaction = v }
    fun clearInteraction() { interaction = null }
    var currentInteraction: VillageActivity?
        get() = interaction
        set(v) { interaction = v }

    /** Runs the actor's part of the interaction [name], marking the activity until it ends. */
    fun runInteractionScript(name: String, script: LandscapeScript) {
        // Set before runScript, so a partner that checks isInteractionAllowed during launch
        // already sees it.
        activity = name
        runScript(script) {
            // Clears the activity only if it still has this name, so an activity started meanwhile
            // is kept; the interaction is dropped either way.
            if (activity == name) finishActivity()
            interaction = null
        }
    }

    fun startInteraction(name: String, script: LandscapeScript) = runInteractionScript(name, script)

    // ---- child actors (props carried by this one) -----------------------------------------

    private val attached = mutableMapOf<Actor, Pair<String, String>>()
    fun hasChild(a: Actor): Boolean = a in attached
    fun attachChild(a: Actor, slot: String, boneSlot: String) {
        // Attaching the same actor again overwrites its slot pair.
        attached[a] = Pair(slot, boneSlot)
        addChild(a)
    }
    fun detachChild(a: Actor) {
        // Removes the child only if it was attached through attachChild.
        if (attached.remove(a) != null) removeChild(a)
    }

    companion object {
        /**
         * The number of tracks the track arrays cover; higher tracks are not read by them.
         */
        const val TRACK_COUNT = 4
        /**
         * Half the fixed viewport span, which runs from -1000 to 1000.
         */
        const val VIEWPORT_HALF_WIDTH = 1000f
        /**
         * How far past a viewport edge an off-screen target lies.
         */
        const val OFFSCREEN_MARGIN = 150f
    }
}
