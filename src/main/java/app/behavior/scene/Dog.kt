/*
 * Dog actor on ScriptedAnimal. The init block sets its skeleton, stand clip and scale.
 * createLifeScript moves an unplaced dog to the road and returns its life script, and startBone
 * runs a new life that plays the bone find. Mutable fields keep the mouth item, buried-bone spot,
 * last bench visit, and the sound and head flags. The spot type feeds digItem, the surface height
 * and the spot getters, and getTransitionAnimations derives a transition clip name from the clip
 * on track 0.
 */
package app.behavior.scene

import landscape.LandscapeView
import spot.SpotType
import time.Clock
import village.animal.script.ScriptedAnimal

/**
 * The dog actor: what it carries in its mouth (a bone or a sausage), where it buried a bone, the
 * dig spot it goes to, when it last visited the grandpa, and whether its sounds are muted.
 */
open class Dog(view: LandscapeView?) : ScriptedAnimal(view) {
    init {
        name = "dog"
        baseName = "dog"
        atlasName = "dog"
        skeletonFiles = arrayOf("dog.skel")
        standAnimation = "idle/default"
        // The dog's skeleton scale (3/32); GrandpaDogScript checks it.
        scale = 0.09374999f
    }

    /** The dog's own life: it roams the village under a GrandpaDogScript, from the road. */
    override fun createLifeScript(): GrandpaDogScript {
        // Only a dog with no spot yet is moved to the road at the level's default z; a placed dog
        // keeps its spot.
        if (spotType == SpotType.BenchSpot.ANY) {
            setSpotType(SpotType.BenchSpot.ROAD)
            worldZ = level.getDefaultZ()
        }
        return GrandpaDogScript()
    }

    /** The arena's "test_dog": the debug road walk (RoadWalkBehavior). */
    override fun startTest() {
        runScript(RoadWalkBehavior())
    }

    enum class BoneState { NONE, BONE, SAUSAGE }

    typealias MouthItem = BoneState

    /** Where a dropped bone lies. */
    inner class BoneTarget(val x: Float, val y: Float)

    /** A spot where the dog digs (buries or finds a bone). */
    inner class DigSpot(val x: Float, spot: SpotType.BenchSpot) {
        val spotType: SpotType.BenchSpot = spot
    }

    object DogSounds {
        fun getIdleAnimations(): List<String> = listOf("idle/sniff", "idle/scratch", "idle/yawn", "idle/look_around")
    }

    /**
     * Set by the BoneState command, which also clears bone when the bone is taken.
     */
    var boneState: BoneState = BoneState.NONE
    var bone: BoneTarget? = null

    /** The spot where the dog buried its bone, if any. */
    var boneSpot: DigSpot? = null

    /** The place the dog digs at: the spot it last went to. */
    val digItem: SpotType.BenchSpot get() = spotType

    fun currentSpotKind(): SpotType.BenchSpot = spotType

    /** The spot the dog heads for, as a sub-script that ends at once (the walk is queued apart). */
    fun getSpotValue(): SpotType.BenchSpot = spotType

    /**
     * Zero until the first markVisit, so a dog never stamped reads as visited at clock 0.
     */
    private var lastVisit = 0L

    /** When the dog last came to a human on the bench (clock ms); its bench visit stamps it. */
    fun getLastVisit(): Long = lastVisit
    fun markVisit() { lastVisit = Clock.now() }

    /** The ground under the dog's current spot. */
    val surface: Surface get() = Surface(spotZ(spotType))

    class Surface(val z: Float)

    /**
     * Fixed heights for tree, bench and backyard; any other spot returns the dog's current worldZ,
     * so that surface moves with the dog.
     */
    private fun spotZ(t: SpotType.BenchSpot): Float = when (t) {
        SpotType.BenchSpot.TREE -> 420f
        SpotType.BenchSpot.BENCH -> 480f
        SpotType.BenchSpot.BACKYARD -> 380f
        else -> worldZ
    }

    var isSoundOff = false
        private set

    /**
     * The JvmName keeps this setter apart from the private setter Kotlin generates for isSoundOff,
     * whose JVM name would otherwise clash.
     */
    @JvmName("soundOffSet") fun setSoundOff(off: Boolean) {
        isSoundOff = off
    }

    var allowHead = true
        private set

    /** Whether the head may turn on its own (look at the humans). */
    @JvmName("allowHeadSet") fun setAllowHead(b: Boolean) {
        allowHead = b
    }

    /** Transition clips from the current clip to [name]; null when they go without one. */
    fun getTransitionAnimations(name: String): Array<String>? {
        // Current "idle/default" and name "walk/0" give "idle_to_walk"; it is returned only if the
        // skeleton is loaded and has that clip, and no clip on track 0 gives null.
        val cur = tracks[0]?.animationName ?: return null
        val transition = "${cur.substringBefore('/')}_to_${name.substringBefore('/')}"
        return if (isLoaded && spineObject.state.hasAnimation(transition)) arrayOf(transition) else null
    }

    /**
     * Taken from direction when the dog is built; only syncDirectionFromActor updates it later.
     */
    private var lastDirection = direction

    /** Takes over a direction changed on the display object, so scripts see the same side. */
    fun syncDirectionFromActor() {
        lastDirection = direction
    }

    /** Mode flags set by the scene that placed the dog. */
    var flags: Any? = null
    /**
     * Renamed so it does not clash with the setter Kotlin generates for flags.
     */
    @JvmName("flagsSet") fun setFlags(f: Any?) {
        flags = f
    }

    /** Plays the bone find on the spot: the arena's "bone" event ([GrandpaDogScript.playDemoBone]). */
    fun startBone() {
        // The bone plays as the new life starts, before runAsLife leaves the dog free for a waiting scene.
        runAsLife(GrandpaDogScript { it.playDemoBone("bone") })
    }
}
