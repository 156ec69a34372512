// Stand-in for the engine's navigation graph: numbered village nodes (8 tree, 34 bench, 2 house ...) and the paths between them.
package navigation

import geom.Point

/** Node positions are world x and z (Point.x, Point.y). */
open class NavGraph {
    private val nodes = LinkedHashMap<Int, Node>()
    private val edges = LinkedHashSet<Pair<Int, Int>>()

    fun addNode(id: Int, position: Point): Node {
        val node = Node(id, position)
        nodes[id] = node
        return node
    }

    fun connect(a: Int, b: Int) {
        edges.add(minOf(a, b) to maxOf(a, b))
    }

    fun getNode(id: Int): Node = nodes[id] ?: throw IllegalArgumentException("no node $id")

    fun node(id: Int): Node = getNode(id)

    fun nodeAt(id: Int): Node = getNode(id)

    fun getLocation(id: Int): Node = getNode(id)

    fun getTile(id: Int): Node = getNode(id)

    fun hasNodes(ids: List<Int>): Boolean = ids.all { it in nodes }

    fun getNodes(): Collection<Node> = nodes.values

    fun isConnected(a: Int, b: Int): Boolean = (minOf(a, b) to maxOf(a, b)) in edges

    /** The nodes among ids that exist, with the paths between them. */
    fun getSubgraph(ids: List<Int>): NavGraph {
        val sub = NavGraph()
        for (id in ids) nodes[id]?.let { sub.addNode(id, it.position) }
        for ((a, b) in edges) if (a in sub.nodes && b in sub.nodes) sub.connect(a, b)
        return sub
    }

    /** The nearest point of the graph to p: on a path, or a node when there are no paths. */
    fun project(p: Point): Point {
        var best: Point? = null
        var bestDist = Float.MAX_VALUE
        fun consider(q: Point) {
            val d = (q.x - p.x) * (q.x - p.x) + (q.y - p.y) * (q.y - p.y)
            if (d < bestDist) {
                bestDist = d
                best = q
            }
        }
        for ((a, b) in edges) {
            val pa = getNode(a).position
            val pb = getNode(b).position
            val dx = pb.x - pa.x
            val dy = pb.y - pa.y
            val len2 = dx * dx + dy * dy
            val t = if (len2 == 0f) 0f else (((p.x - pa.x) * dx + (p.y - pa.y) * dy) / len2).coerceIn(0f, 1f)
            consider(Point(pa.x + dx * t, pa.y + dy * t))
        }
        if (edges.isEmpty()) nodes.values.forEach { consider(Point(it.position.x, it.position.y)) }
        return best ?: Point(p.x, p.y)
    }

    fun nearestPoint(p: Point): Point = project(p)

    class Node(val id: Int, val position: Point) {
        @JvmName("positionFn")
        fun getPosition(): Point = position

        fun position(): Point = position

        fun getPoint(): Point = position
    }
}
