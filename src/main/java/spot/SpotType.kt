/*
 * A village place tied to one node of a NavGraph. Its kind names the place, and its depth is read
 * from that node's position each time getZ is called, so it follows the node rather than a stored
 * copy.
 */
package spot

import navigation.NavGraph

/**
 * One place of the village (road, tree, bench, backyard). Its depth is that of its nav node, so
 * it follows the graph the arena was built with.
 */
class SpotType(val kind: BenchSpot, val nodeId: Int, private val graph: NavGraph) : Spot() {
    /**
     * Place id; also the level id of walk targets. ANY means no place constraint.
     */
    enum class BenchSpot(val value: String) {
        ROAD("road"),
        TREE("tree"),
        BENCH("bench"),
        BACKYARD("backyard"),
        ANY("any");

        fun id(): String = value

        companion object {
            /**
             * The no-constraint value is always ANY.
             */
            fun none(): BenchSpot = ANY
        }
    }

    /**
     * Depth is the node position's y, looked up on every call rather than cached.
     */
    override fun getZ(): Float = graph.getNode(nodeId).position.y

    override fun toString(): String = "SpotType(${kind.value}, node=$nodeId)"
}
