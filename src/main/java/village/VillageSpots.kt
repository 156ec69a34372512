/*
 * Holds the village's navigation graph and turns place kinds into spots and stacked levels. The
 * constructor and update() lay out NODES and PATHS into the graph. spotFor() builds a SpotType per
 * kind on first request and caches it. getLevelInfo() builds all levels together on first use,
 * from LEVEL_ORDER and those cached spots, and links neighbouring levels by portals. update()
 * drops both caches, so the next calls rebuild them against the freshly laid graph. ANY has no
 * node, spot or level, and asking for it throws.
 */
package village

import geom.Point
import navigation.NavGraph
import level.Level
import spot.SpotType
import spot.SpotType.BenchSpot
import village.map.VillageLevel

/**
 * The village's places and levels, read from the arena's spot graph on first use.
 */
class VillageSpots(@Suppress("unused") private val arena: VillageArena) {
    /** The village's node graph (the arena's spotGraph). */
    val graph = NavGraph()
    /**
     * Spot cache, one SpotType per kind, filled lazily by spotFor and emptied by update.
     */
    private val spots = HashMap<BenchSpot, SpotType>()
    /**
     * Null until getLevelInfo first needs it; update sets it back to null so the levels are
     * rebuilt with fresh spots.
     */
    private var levels: Map<BenchSpot, VillageLevel>? = null

    init {
        // The graph is laid out at construction, so spotFor and getLevelInfo work before the first
        // update.
        fillGraph()
    }

    /**
     * Called on attach and on every landscape info change: the graph is laid out again, and
     * spots and levels are read again from it on next use.
     */
    fun update() {
        // The graph is laid out first and the caches are dropped after, so the spots and levels
        // built later point at the new layout.
        fillGraph()
        spots.clear()
        levels = null
    }

    /** Puts every village node at its place (world x, z) and links the walkable ones. */
    private fun fillGraph() {
        // Each Triple unpacks as (id, x, z); the world z is stored as the Point's second
        // coordinate.
        for ((id, x, z) in NODES) {
            graph.addNode(id, Point(x, z))
        }
        for (path in PATHS) {
            // A path of n nodes gives n - 1 links, e.g. listOf(42, 13) links 42 and 13 once; a
            // one-node path gives none.
            for (i in 0 until path.size - 1) {
                graph.connect(path[i], path[i + 1])
            }
        }
    }

    fun spotFor(kind: BenchSpot): SpotType {
        // ANY stands for no particular place, so it has no node; check throws
        // IllegalStateException.
        check(kind != BenchSpot.ANY) { "No spot for ANY" }
        // Created once per kind and then returned as the same instance until update clears the
        // cache.
        return spots.getOrPut(kind) { SpotType(kind, nodeFor(kind), graph) }
    }

    /**
     * getSpot, spot and findSpot all give the same cached result as spotFor.
     */
    fun getSpot(kind: BenchSpot): SpotType = spotFor(kind)

    fun spot(kind: BenchSpot): SpotType = spotFor(kind)

    fun findSpot(kind: BenchSpot): SpotType = spotFor(kind)

    /**
     * The level of a place. Levels are stacked front to back in LEVEL_ORDER, each linked to its
     * neighbours by a portal between their spot nodes.
     */
    fun getLevelInfo(id: BenchSpot): VillageLevel {
        // The first call builds every level at once and caches the map; later calls only look up.
        val all = levels ?: buildLevels().also { levels = it }
        // ANY is not in LEVEL_ORDER, so asking for it throws here.
        return all[id] ?: error("No level for $id")
    }

    private fun buildLevels(): Map<BenchSpot, VillageLevel> {
        // The layer is the index in LEVEL_ORDER: ROAD 0, TREE 1, BENCH 2, BACKYARD 3. The spotFor
        // calls also fill the spot cache.
        val list = LEVEL_ORDER.mapIndexed { i, kind -> VillageLevel(kind, i, spotFor(kind)) }
        // Four levels give three neighbour pairs. E.g. ROAD (node 1 at 150, 450) gets an up portal
        // to TREE (node 49 at -150, 600).
        for (i in 0 until list.size - 1) {
            val lower = list[i]
            val upper = list[i + 1]
            val a = nodePoint(lower.spot.nodeId)
            val b = nodePoint(upper.spot.nodeId)
            lower.up = upper
            lower.upPortal = Level.Portal(a, b)
            upper.down = lower
            // The down portal is the same pair of points reversed, so it always runs from the
            // upper level's node to the lower one's.
            upper.downPortal = Level.Portal(b, a)
        }
        // Keyed by each level's id, which is the BenchSpot it was built from.
        return list.associateBy { it.id }
    }

    private fun nodePoint(nodeId: Int): Point {
        // The node position's y holds the world z laid in by fillGraph.
        val p = graph.getNode(nodeId).position
        // Returns a new Point, so a portal does not hold the graph node's own position object.
        return Point(p.x, p.y)
    }

    companion object {
        /**
         * The village nodes as (id, world x, world z). z is the depth (larger is farther); the
         * view shows x from -1000 to 1000. Rows, front to back:
         * - the road (z 450), left to right: 24, 5, 0, 23, 1, 21, 22 (the tractor's and the
         *   sled's route; 24 and 22 lie just off the screen);
         * - the tree row (z 600): stump 35, apple tree 8, the duets' tree stand 51, tree spot 49,
         *   dig spot 36, well 33;
         * - the yard (z 720-820): left end 9, easel spots 7 and 46, 45 (beside the house), bench
         *   34, house door 2, 25, right end 3, fishing place 18 and the dig start 20 off the
         *   right edge;
         * - the backyard (z 1000-1300): the waterfall route 39 ... 32 (with the milk-bowl spot
         *   11 and the chores spot 30 on it) and the hill top 13.
         */
        private val NODES = listOf(
            Triple(24, -1150f, 450f), Triple(5, -800f, 450f), Triple(0, -450f, 450f),
            Triple(23, -150f, 450f), Triple(1, 150f, 450f), Triple(21, 500f, 450f),
            Triple(22, 1150f, 450f),
            Triple(35, -750f, 610f), Triple(8, -450f, 600f), Triple(51, -300f, 600f), Triple(49, -150f, 600f),
            Triple(36, 150f, 620f), Triple(33, 650f, 600f),
            Triple(9, -850f, 760f), Triple(7, -600f, 790f), Triple(46, -500f, 740f),
            Triple(45, -400f, 820f), Triple(34, -150f, 760f), Triple(2, 250f, 800f),
            Triple(25, 550f, 780f), Triple(3, 850f, 760f), Triple(18, 950f, 720f),
            Triple(20, 1050f, 780f),
            Triple(39, -1150f, 1300f), Triple(38, -950f, 1260f), Triple(37, -750f, 1220f),
            Triple(43, -550f, 1180f), Triple(15, -330f, 1140f), Triple(11, -100f, 1050f),
            Triple(42, 150f, 1150f), Triple(29, 380f, 1120f), Triple(30, 600f, 1050f),
            Triple(31, 850f, 1120f), Triple(32, 1150f, 1200f), Triple(13, 300f, 1300f),
        )

        /** Walkable paths; each pair of neighbours in a list is linked. */
        private val PATHS = listOf(
            listOf(24, 5, 0, 23, 1, 21, 22),
            listOf(35, 8, 51, 49, 36, 33),
            listOf(9, 34, 2, 3),
            listOf(2, 25, 3, 18),
            listOf(3, 20),
            listOf(9, 7, 46, 34, 45),
            listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32),
            listOf(42, 13),
            // Between the rows: road to tree row, tree row to yard, yard to backyard.
            listOf(0, 8, 9),
            listOf(1, 36, 34),
            listOf(33, 3),
            listOf(45, 11),
            listOf(2, 30),
        )

        /** Front (bottom of the screen) to back. */
        private val LEVEL_ORDER = listOf(BenchSpot.ROAD, BenchSpot.TREE, BenchSpot.BENCH, BenchSpot.BACKYARD)

        /**
         * The nav node that stands for each place: the road and tree nodes the pet scenes use (1,
         * 49), the bench node 34 and the backyard node 30.
         */
        fun nodeFor(kind: BenchSpot): Int = when (kind) {
            BenchSpot.ROAD -> 1
            BenchSpot.TREE -> 49
            BenchSpot.BENCH -> 34
            BenchSpot.BACKYARD -> 30
            // Throws IllegalStateException, matching the check in spotFor.
            BenchSpot.ANY -> error("No node for ANY")
        }
    }
}
