package village

import ob.LandscapeModel

/**
 * The village landscape: the engine's landscape model plus the village's own parts (its arena,
 * the scene effects, the depth range and the actor toggles used by shot mode).
 */
class VillageLandscape : LandscapeModel() {
    private var arena: VillageArena? = null

    /** Binds the arena that plays on this landscape; VillageArena does it when it attaches. */
    fun setArena(arena: VillageArena) {
        this.arena = arena
    }

    fun getArena(): VillageArena = checkNotNull(arena) { "no arena attached to the village landscape" }

    fun village(): VillageArena = getArena()

    /** Scene effects read by the renderer. */
    class Mist {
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

        fun add(name: String): ActorEntry = ActorEntry(name).also { entries.add(it) }
    }

    val actorList = ActorList()

    val sky
        get() = view.sky

    // The arena's node graph and spots under the names the duet scenes use.

    val pathGraph
        get() = getArena().spotGraph

    val spots: VillageSpots
        get() = getArena().spots()

    fun getLocations() = getArena().spotGraph

    fun getSpots(): VillageSpots = getArena().spots()

    /** The timestamp store (landscape info), as GrandmaMilkCow names it. */
    fun clock() = info
}

/** The village landscape under its short name. */
typealias Landscape = VillageLandscape
