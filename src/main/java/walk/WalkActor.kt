/*
 * Adds to a spine actor what the village humans share. An idle loop is restarted after each script
 * ends, unless a script still holds the actor. Clip-length and speed helpers estimate the distance
 * covered during walk start and end clips. An attachment registry records the items held, and slot
 * helpers pass through to the spine object. Tap events are published on onTap. Many members are
 * plain aliases of one another, so a change to the base method reaches all of them.
 */
package walk

import action.ActionContext
import app.walk.SceneHelper
import geom.Point
import landscape.LandscapeView
import rs.lib.mp.pixi.RsMotionEvent
import rs.core.event.Signal
import rs.lib.mp.spine.SpineObject
import spine.SpineActor
import village.Human
import village.VillageArena

/**
 * A walking human (grandma, grandpa): the landscape and arena it lives in, its idle clip, the
 * walk-speed shaping of the walk start/end clips, and the items it holds in its hands.
 */
open class WalkActor(view: LandscapeView) : SpineActor(view) {
    /**
     * Base default; subclasses override it to say which human they are.
     */
    open val humanType: Human = Human.GRANDMA

    /** Fires when the actor is tapped. */
    val onTap = Signal<RsMotionEvent>()

    /**
     * Renamed on the JVM because the default getter name getLandscape would clash with the
     * getLandscape() it calls.
     */
    @get:JvmName("landscapeModel") val landscape get() = getLandscape()
    val landscapeInfo get() = landscape.info
    val arena: VillageArena get() = villageArena

    /** The spine object, named as the human's skeleton handle. */
    val spineActor: SpineObject get() = spineObject

    /** The stand clip: [standAnimation], or the walk mode's standing pose. */
    val idleAnimation: String
        get() = standAnimation.ifEmpty { "$walkMode/0" }

    /** Loops the stand clip on track 0 when no script holds the actor; one already looping there plays on. */
    open fun playIdle() {
        // A busy or unloaded actor is left as it is, so scripts keep control of track 0.
        if (busy || !isLoaded) return
        val anim = standAnimation.ifEmpty { "$walkMode/0" }
        val current = spineObject.state.getCurrent(0)
        // Setting the same looping clip again would restart it from its first frame.
        if (current != null && current.loop && current.animationName == anim) return
        // If the skeleton lacks the clip, track 0 keeps whatever it plays.
        if (spineObject.state.hasAnimation(anim)) spineObject.state.setAnimation(0, anim, true)
    }

    /** The body clip and the door clip of leaving the house on [side]. */
    open fun getHomeOutAnimations(side: Int): Pair<String, String> = Pair("home_out", "door/open_home_out")

    /** Length in seconds of the clip [animName], 0 if the skeleton lacks it. */
    open fun getAnimationLength(animName: String): Float {
        if (!isLoaded || !spineObject.state.hasAnimation(animName)) return 0f
        // Also 0 while unloaded, so computeAnimOffset gives 0 for a skeleton that is not ready.
        return spineObject.state.data.durationOf(animName)
    }

    /** Ground speed while [name] plays, at progress [f] (0..1) of the clip. */
    open fun getMovementOffset(name: String, f: Float): Float = walkSpeed

    /**
     * Distance covered while [name] plays at [speed], shaped by [curve] (speed share over the
     * clip's progress): the clip length times the mean of the curve.
     */
    fun computeAnimOffset(name: String, speed: Float, curve: (Float) -> Float): Float {
        // Samples the curve at 20 midpoints (0.025, 0.075 ... 0.975) and averages them. E.g. a
        // linear ramp curve(f) = f sums to 10, so the mean is 0.5, and a 2 s clip at speed 100
        // covers 2 * 100 * 0.5 = 100.
        val steps = 20
        var sum = 0f
        for (i in 0 until steps) sum += curve((i + 0.5f) / steps)
        return getAnimationLength(name) * speed * sum / steps
    }

    /** The step that enters the house at the end of a scene; null for actors without one. */
    open fun createStep(): SceneHelper.Step? = null

    override fun doScriptFinish(script: ActionContext) {
        // When any script ends, the stand loop resumes; playIdle itself skips it while the actor
        // is still busy.
        playIdle()
    }

    // ---- hands and attachments ------------------------------------------------------------

    /** An item drawn in a slot of the skeleton. */
    class Attachment(val track: Int, val layer: Int, val name: String, val source: Any?, val delay: Float,
                     val scale: Float, val offset: Point, val pivot: Point, val alpha: Float, val rotation: Float)

    /**
     * Keyed by name, so adding an item under a name already present replaces it.
     */
    val attachments = mutableMapOf<String, Attachment>()
    private var handsBusy = false

    /**
     * True while the hands flag is set or at least one attachment is recorded.
     */
    fun isHoldingObject(): Boolean = handsBusy || attachments.isNotEmpty()
    fun isHandsBusy(): Boolean = isHoldingObject()
    /**
     * isHandsBusy and isSeated return the same value as isHoldingObject.
     */
    fun isSeated(): Boolean = isHoldingObject()
    fun setHandsBusy(b: Boolean) {
        handsBusy = b
    }

    fun addAttachment(track: Int, layer: Int, name: String, source: Any?, delay: Float, scale: Float,
                      offset: Point = Point(0f), pivot: Point = Point(0f), alpha: Float = 0f, rotation: Float = 0f) {
        // Only alpha, rotation and the points have defaults, and alpha defaults to 0.
        attachments[name] = Attachment(track, layer, name, source, delay, scale, offset, pivot, alpha, rotation)
    }

    /**
     * attach, attachItem, holdItem and placeItem all go to addAttachment unchanged.
     */
    fun attach(track: Int, layer: Int, name: String, source: Any?, delay: Float, scale: Float,
               offset: Point = Point(0f), pivot: Point = Point(0f), alpha: Float = 0f, rotation: Float = 0f) =
        addAttachment(track, layer, name, source, delay, scale, offset, pivot, alpha, rotation)

    fun attachItem(track: Int, layer: Int, name: String, source: Any?, delay: Float, scale: Float,
                   offset: Point = Point(0f), pivot: Point = Point(0f), alpha: Float = 0f, rotation: Float = 0f) =
        addAttachment(track, layer, name, source, delay, scale, offset, pivot, alpha, rotation)

    fun holdItem(track: Int, layer: Int, name: String, source: Any?, delay: Float, scale: Float,
                 offset: Point = Point(0f), pivot: Point = Point(0f), alpha: Float = 0f, rotation: Float = 0f) =
        addAttachment(track, layer, name, source, delay, scale, offset, pivot, alpha, rotation)

    fun placeItem(track: Int, layer: Int, name: String, source: Any?, delay: Float, scale: Float,
                  offset: Point = Point(0f), pivot: Point = Point(0f), alpha: Float = 0f, rotation: Float = 0f) =
        addAttachment(track, layer, name, source, delay, scale, offset, pivot, alpha, rotation)

    fun removeAttachment(name: String) {
        // Removing a name that is not present has no effect.
        attachments.remove(name)
    }

    /**
     * detach and removeItem both go to removeAttachment.
     */
    fun detach(name: String) = removeAttachment(name)
    fun removeItem(name: String) = removeAttachment(name)

    /** Shows the skeleton [source] (a spine object or a skeleton name) in [slot]. */
    fun attachSkeletonToSlot(name: String, slot: String, alpha: Float, scaleX: Float, scaleY: Float, rotation: Float,
                             shear: Float, x: Float, y: Float, delay: Float, front: Boolean, source: Any?) {
        // Passes every value straight through to the spine object; nothing is recorded in
        // attachments.
        spineObject.attachSkeletonToSlot(name, slot, alpha, scaleX, scaleY, rotation, shear, x, y, delay, front, source)
    }

    fun removeSkeletonFromSlot(slot: String) {
        spineObject.removeSkeletonFromSlot(slot)
    }
}
