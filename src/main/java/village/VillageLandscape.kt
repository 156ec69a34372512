/*
 * Extends the landscape model with the village's pieces: the bound arena, mist settings, a depth
 * range, per-actor toggles, the hills and flag, and the cat's visit memory. setArena must run
 * before any arena-backed getter, which otherwise throws. It also makes this landscape the one the
 * shared front edge reads. The spot and graph getters just forward to the arena.
 */
package village

import landscape.LandscapeModel
import spot.SpotType
import village.animal.script.PoseType
import yo.lib.mp.model.landscape.ui.LandscapeAction

/**
 * The village landscape: the engine's landscape model plus the village's own parts (its arena,
 * the scene effects, the depth range and the actor toggles used by shot mode).
 */
class VillageLandscape : LandscapeModel() {
    private var arena: VillageArena? = null

    /** Binds the arena that plays on this landscape; VillageArena does it when it attaches. */
    fun setArena(arena: VillageArena) {
        this.arena = arena
        // Makes FRONT_EDGE read this landscape's road; the landscape bound last wins.
        current = this
    }

    init {
        // The manifest's actions: the event names VillageArena.doSpecialEvent takes, less test_* and 1/2.
        info.getManifest().actions = (
            "axe cat cow cup dog ski bone book cart duck fish kite knit milk mona swim tree yoga " +
            "bench horse photo spade sugar turns grandma balalayka snowball mushroom dog_play " +
            "thinking cat_fight workout pig_chase sausage skating snowman sunbathe artist bucket " +
            "guitar tractor scythe sleigh grandma_cat_play tamburin patty_cake pullups"
            ).split(" ").map(::LandscapeAction).toMutableList()
    }

    /** The landscape actions a user can pick in this season, rebuilt on a season change. */
    val seasonalActions = SeasonalActionController(this).also { it.start() }

    /**
     * Throws IllegalStateException until setArena has run.
     */
    fun getArena(): VillageArena = checkNotNull(arena) { "no arena attached to the village landscape" }

    fun village(): VillageArena = getArena()

    /** Scene effects read by the renderer. */
    class Mist {
        // Mist starts off, with every value at zero until something sets it.
        var enabled = false
        var intensity = 0f
        var distance = 0f
        var softness = 0f
    }

    class Effects {
        val mist = Mist()
    }

    class Scene {
        val effects = Effects()
    }

    val scene = Scene()

    /** The depth (world z) range drawn; shot mode narrows it. */
    class DepthRange {
        var nearZ = 0f
            private set
        // No far limit by default, so every depth from nearZ 0 up is in range until shot mode sets
        // one.
        var farZ = Float.MAX_VALUE
            private set

        fun setNear(z: Float) {
            nearZ = z
        }

        fun setFar(z: Float) {
            farZ = z
        }
    }

    val depthRange = DepthRange()

    /** On/off switch of one landscape actor; manual means the landscape no longer switches it. */
    class Toggle {
        // Starts automatic and on; setOn does not touch manual, so callers set that flag
        // themselves.
        var manual = false
        var switchedOn = true
            private set

        fun setOn(on: Boolean) {
            switchedOn = on
        }
    }

    class ActorEntry(val name: String) {
        val toggle = Toggle()
    }

    /** The landscape's own actors (sky, hills, flag, ...), in registration order. */
    class ActorList {
        val entries = mutableListOf<ActorEntry>()

        /**
         * Returns the new entry; a repeated name becomes a separate entry.
         */
        fun add(name: String): ActorEntry = ActorEntry(name).also { entries.add(it) }
    }

    val actorList = ActorList()

    /** The landscape's own parts: the hills (at the HillParams distances) and the flag pole. */
    val hills = HillsGroup()
    /**
     * Lazy, so the view is read on first use rather than while the model is constructed.
     */
    val flag by lazy { FlagActor(view) }

    init {
        // Registration order; the New Year shot keeps entries 0, 2 and 3 on (sky, hills, village).
        listOf("sky", "flag", "hills", "village").forEach { actorList.add(it) }
    }

    /**
     * Read through the view on each access, not stored.
     */
    val sky
        get() = view.sky

    // The arena's node graph and spots under the names the duet scenes use.

    val pathGraph
        get() = getArena().spotGraph

    /**
     * JvmName keeps this getter from clashing on the JVM with getSpots below.
     */
    @get:JvmName("spotsValue")
    val spots: VillageSpots
        get() = getArena().spots()

    fun getLocations() = getArena().spotGraph

    fun getSpots(): VillageSpots = getArena().spots()

    /** The timestamp store (landscape info), as GrandmaMilkCow names it. */
    fun clock() = info

    // The village's memory of the cat's visits: when it last stole a fish from grandpa's bucket or
    // visited grandma, and the pose it left grandpa's fishing scene in.

    private var stealTime = 0L
    /**
     * Both times start at 0, so getLastTime stays 0 until either setter runs.
     */
    private var visitTime = 0L

    /**
     * Defaults to STAND; only setPose changes it.
     */
    var catPose = PoseType.STAND
        private set

    fun setStealTime(time: Long) {
        stealTime = time
    }

    fun setVisitTime(time: Long) {
        visitTime = time
    }

    /** The later of the last steal and the last visit (0 = never). */
    fun getLastTime(): Long = maxOf(stealTime, visitTime)

    fun setPose(pose: PoseType) {
        catPose = pose
    }

    /** The front edge of the walkable ground: the depth of the front-most level (the road). */
    class Edge {
        /**
         * Falls back to 0 when no arena was bound or there is no road spot; e.g. a road node at y
         * 120 gives 120.
         */
        fun getZ(): Float = current?.getSpots()?.spotFor(SpotType.BenchSpot.ROAD)?.getZ() ?: 0f
    }

    companion object {
        /** The landscape of the arena attached last. */
        private var current: VillageLandscape? = null

        /**
         * One shared instance whose value follows whichever landscape was bound last.
         */
        val FRONT_EDGE = Edge()
    }
}

/** The village landscape under its short name. */
typealias Landscape = VillageLandscape
