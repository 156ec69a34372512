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
    private val spots = HashMap<BenchSpot, SpotType>()
    private var levels: Map<BenchSpot, VillageLevel>? = null

    /**
     * Called on attach and on every landscape info change: spots and levels are read again from
     * the graph on next use.
     */
    fun update() {
        spots.clear()
        levels = null
    }

    fun spotFor(kind: BenchSpot): SpotType {
        check(kind != BenchSpot.ANY) { "No spot for ANY" }
        return spots.getOrPut(kind) { SpotType(kind, nodeFor(kind), graph) }
    }

    fun getSpot(kind: BenchSpot): SpotType = spotFor(kind)

    fun spot(kind: BenchSpot): SpotType = spotFor(kind)

    fun findSpot(kind: BenchSpot): SpotType = spotFor(kind)

    /**
     * The level of a place. Levels are stacked front to back in LEVEL_ORDER, each linked to its
     * neighbours by a portal between their spot nodes.
     */
    fun getLevelInfo(id: BenchSpot): VillageLevel {
        val all = levels ?: buildLevels().also { levels = it }
        return all[id] ?: error("No level for $id")
    }

    private fun buildLevels(): Map<BenchSpot, VillageLevel> {
        val list = LEVEL_ORDER.mapIndexed { i, kind -> VillageLevel(kind, i, spotFor(kind)) }
        for (i in 0 until list.size - 1) {
            val lower = list[i]
            val upper = list[i + 1]
            val a = nodePoint(lower.spot.nodeId)
            val b = nodePoint(upper.spot.nodeId)
            lower.up = upper
            lower.upPortal = Level.Portal(a, b)
            upper.down = lower
            upper.downPortal = Level.Portal(b, a)
        }
        return list.associateBy { it.id }
    }

    private fun nodePoint(nodeId: Int): Point {
        val p = graph.getNode(nodeId).position
        return Point(p.x, p.y)
    }

    companion object {
        /** Front (bottom of the screen) to back. */
        private val LEVEL_ORDER = listOf(BenchSpot.ROAD, BenchSpot.TREE, BenchSpot.BENCH, BenchSpot.BACKYARD)

        /**
         * The nav node that stands for each place: the road and tree nodes the pet scenes use, the
         * bench node 34 and the backyard node 30.
         */
        fun nodeFor(kind: BenchSpot): Int = when (kind) {
            BenchSpot.ROAD -> 1
            BenchSpot.TREE -> 49
            BenchSpot.BENCH -> 34
            BenchSpot.BACKYARD -> 30
            BenchSpot.ANY -> error("No node for ANY")
        }
    }
}
