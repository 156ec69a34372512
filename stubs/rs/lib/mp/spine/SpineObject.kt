// Stand-in for the engine's spine object: a loaded skeleton shown in the display tree, its animations advanced each tick.
package rs.lib.mp.spine

import rs.lib.mp.pixi.DisplayObject

/** Callers use both the property and the get/set form, so both are declared (the funs under other JVM names). */
open class SpineObject(private val path: String? = null, val skeletonNames: Array<String> = emptyArray()) : DisplayObject() {
    private val stateData = SpineStateData()
    private val handle = nextHandle++
    val state = SpineAnimationState(stateData)
    val skeleton = SpineSkeleton(stateData)
    var isLoaded = true

    init {
        SkeletonPlaceholder.load(stateData, skeletonNames)
    }
    var isPlaying = true
    var useCulling = false
        private set
    val slotColors = HashMap<String, Any?>()
    val slotColorTransforms = HashMap<String, FloatArray>()
    /** Slots whose colour transform was set with the third argument true (additive). */
    val additiveSlots = HashSet<String>()
    val slotSkeletons = HashMap<String, SlotSkeleton>()
    /** The object's own 8-float colour transform (multipliers r, g, b, a, then offsets). */
    private var colorTransform = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
    var appliedColorTransform: FloatArray? = null
        private set

    var defaultMix: Float
        get() = stateData.defaultMix
        set(value) {
            stateData.defaultMix = value
        }

    @JvmName("stateFn")
    fun getState(): SpineAnimationState = state

    @JvmName("skeletonFn")
    fun getSkeleton(): SpineSkeleton = skeleton

    fun getStateData(): SpineStateData = stateData

    @JvmName("isLoadedFn")
    fun isLoaded(): Boolean = isLoaded

    @JvmName("playingSetFn")
    fun setPlaying(value: Boolean) {
        isPlaying = value
    }

    @JvmName("defaultMixSetFn")
    fun setDefaultMix(value: Float) {
        defaultMix = value
    }

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry = state.setAnimation(track, name, loop)

    /** Plays name once on track 0. */
    fun setAnimation(name: String): SpineTrackEntry = state.setAnimation(0, name, false)

    /** queued: play after what the track is playing now. */
    fun setAnimation(track: Int, name: String, loop: Boolean, queued: Boolean): SpineTrackEntry {
        return if (queued) state.addAnimation(track, name, loop) else state.setAnimation(track, name, loop)
    }

    fun setAttachment(slot: String, attachment: String) = skeleton.setAttachment(slot, attachment)

    fun setAttachmentColor(slot: String, color: Any?) {
        slotColors[slot] = color
    }

    fun setSlotColorTransform(slot: String, transform: FloatArray, additive: Boolean = false) {
        slotColorTransforms[slot] = transform
        if (additive) additiveSlots.add(slot) else additiveSlots.remove(slot)
    }

    fun setUseCulling(value: Boolean) {
        useCulling = value
    }

    /** The object's colour transform, to change in place and then apply. */
    fun requestColorTransform(): FloatArray = colorTransform

    fun setColorTransform(transform: FloatArray) {
        colorTransform = transform
        applyColorTransform()
    }

    fun applyColorTransform() {
        appliedColorTransform = colorTransform.copyOf()
    }

    /** The native handle; -1 once disposed. */
    fun getHandle(): Int = if (isDisposed) -1 else handle

    fun getPath(): String? = path

    fun getSkelHash(): String? = skeletonNames.joinToString(",").ifEmpty { null }

    /** Advances the animations by dt seconds while loaded and playing. */
    fun update(dt: Float) {
        if (isLoaded && isPlaying && !isDisposed) state.update(dt)
    }

    override fun tick(deltaMs: Long) {
        update(deltaMs / 1000f)
    }

    override fun dispose() {
        state.clearTracks()
        super.dispose()
    }

    /** Shows another skeleton on a slot of this one (e.g. a cat held in grandma's arms). */
    fun attachSkeletonToSlot(
        name: String, slot: String, alpha: Float, scaleX: Float, scaleY: Float, rotation: Float, shear: Float,
        x: Float, y: Float, delay: Float, front: Boolean, source: Any?
    ) {
        slotSkeletons[slot] = SlotSkeleton(name, alpha, scaleX, scaleY, rotation, shear, x, y, delay, front, source)
    }

    fun removeSkeletonFromSlot(slot: String) {
        slotSkeletons.remove(slot)
    }

    class SlotSkeleton(
        val name: String, val alpha: Float, val scaleX: Float, val scaleY: Float, val rotation: Float, val shear: Float,
        val x: Float, val y: Float, val delay: Float, val front: Boolean, val source: Any?
    )

    companion object {
        private var nextHandle = 1

        /** A spine object for the given skeleton files; the animations are known once it plays them. */
        fun load(skeletonPath: String, atlasPath: String, skeletonFiles: Array<String>): SpineObject {
            return SpineObject("$skeletonPath|$atlasPath", skeletonFiles)
        }
    }
}
