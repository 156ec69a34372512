/*
 * Each walk builds a list of waypoints in start: the route's nodes before the last one (unless
 * skipPath is set or the target is a point), then the end point from getTarget. update moves the
 * actor along them at currentSpeed and can pass several waypoints within a single frame's step.
 * Once the list is empty, update calls arrive. arrive sets the final facing, calls onArrive for
 * subclasses and finishes.
 */
package app.state

import animation.AnimationOptions
import geom.Point
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Walks the script's actor to a nav node (plus [offset]), along a route of nodes, or to a world
 * point (x, z). The walk clip of the actor's walk mode loops on track 0 while it moves; at the end
 * the actor faces [direction] (0 keeps the facing) and the command ends. [isPlaced] puts the actor
 * there at once; [isFromOffscreen] starts the walk just outside the view on the target's side.
 */
open class SpawnAction(
    private val nodes: Array<Int>,
    offset: Point = Point(0f, 0f),
    fromOffscreen: Boolean = false,
    var mode: Mode = Mode.MOVE,
    private var point: Point? = null
) : ScriptCommand() {

    /**
     * MOVE takes the node position, plus offset when offset is not zero; MOVE_OFFSET adds offset;
     * MOVE_OFFSET_EXACT also forces exactTarget in start.
     */
    enum class Mode { MOVE, MOVE_OFFSET, MOVE_OFFSET_EXACT }

    // Set through the set- functions below, the form the scenes call.
    var offset: Point = offset
        private set
    var isFromOffscreen: Boolean = fromOffscreen
        private set
    var isFast = false
        private set
    var skipPath = false
        private set
    var exactTarget = false
        private set
    var isVisible = true
        private set
    var isFlipped = false
    var isEnabled = true
    var isPlaced = false
    var direction = 0
    /**
     * Like isFast, this selects runSpeed when speed is 0.
     */
    var isRunning = false
    /** World units per second; 0 takes the script's speed. */
    var speed = 0f
    /**
     * Distance at which the final waypoint counts as reached; intermediate waypoints, and any walk
     * with exactTarget, use 0.
     */
    var tolerance = 1f
    var looping = false

    /**
     * Refilled in each start; update removes reached points from the front.
     */
    private val waypoints = ArrayList<Point>()

    constructor(node: Int) : this(arrayOf(node))
    constructor(node: Int, offset: Point) : this(arrayOf(node), offset, false, Mode.MOVE_OFFSET)
    constructor(node: Int, offset: Point, fromOffscreen: Boolean) : this(arrayOf(node), offset, fromOffscreen, Mode.MOVE_OFFSET)
    constructor(node: Int, mode: Mode) : this(arrayOf(node), Point(0f, 0f), false, mode)
    constructor(target: Point) : this(emptyArray(), Point(0f, 0f), false, Mode.MOVE, target)

    fun setOffset(p: Point) {
        offset = p
    }

    /**
     * Offset along x only, with y set to 0.
     */
    fun setOffset(x: Float) {
        offset = Point(x, 0f)
    }

    fun setFromOffscreen(value: Boolean) {
        isFromOffscreen = value
    }

    /** Walks at run speed. */
    fun setFast(value: Boolean) {
        isFast = value
    }

    /** Goes straight to the end point, leaving out the route's nodes before it. */
    fun setSkipPath(value: Boolean) {
        skipPath = value
    }

    /** Stops exactly on the end point (no tolerance). */
    fun setExactTarget(value: Boolean) {
        exactTarget = value
    }

    /** Whether the actor is shown while it walks. */
    fun setVisible(value: Boolean) {
        isVisible = value
    }

    /** Walks to the world point (x, z) instead of a node (a target without a node, id -1). */
    fun setTargetPoint(p: Point) {
        point = p
    }

    /**
     * Sets offset; setTargetPoint is the one that sets the point target.
     */
    fun setPoint(p: Point) {
        offset = p
    }

    /**
     * setFlag and setSkip both write skipPath.
     */
    fun setFlag(value: Boolean) {
        skipPath = value
    }

    fun setSkip(value: Boolean) {
        skipPath = value
    }

    override val type: String
        get() = point?.let { "moveTo(${it.x}, ${it.y})" } ?: "moveTo(${nodes.joinToString()})"

    override fun commandType(): kotlin.reflect.KClass<out ScriptCommand> = SpawnAction::class

    /** The end point of the walk, world x and z. */
    fun getTarget(script: village.LandscapeScript): Point {
        // A point target wins over nodes and offset, and a copy of it is returned.
        point?.let { return Point(it.x, it.y) }
        // Without a point, nodes must not be empty: last() throws NoSuchElementException on an
        // empty array.
        val node = script.nav.getNode(nodes.last()).position
        return if (mode == Mode.MOVE && offset.x == 0f && offset.y == 0f) Point(node.x, node.y) else node.plus(offset)
    }

    override fun start() {
        val script = getScript()
        val actor = script.getActor()
        actor.isVisible = isVisible
        waypoints.clear()
        // For route [4, 7, 9] this adds the positions of nodes 4 and 7; node 9 comes from
        // getTarget.
        if (point == null && !skipPath) {
            for (i in 0 until nodes.size - 1) {
                val p = script.nav.getNode(nodes[i]).position
                waypoints.add(Point(p.x, p.y))
            }
        }
        val target = getTarget(script)
        waypoints.add(target)
        if (mode == Mode.MOVE_OFFSET_EXACT) exactTarget = true
        if (isFromOffscreen) {
            // The side is chosen by whether the target lies left of the actor's current x. The
            // actor then starts at that side's off-view x, on the target's z.
            val side = if (target.x < actor.worldX) 2 else 1
            actor.worldX = script.getSpineActor().getOffViewportWorldX(side)
            actor.worldZ = target.y
        }
        // Placing skips the walk clip and update; arrive runs here, so the command finishes inside
        // start.
        if (isPlaced) {
            actor.worldX = target.x
            actor.worldZ = target.y
            arrive()
            return
        }
        val clip = walkClip()
        if (clip != null) {
            // Looping walk clip; this class does not stop it on arrival.
            script.trackQueue.createTrackEntry(0, AnimationOptions(clip, true))
        }
        // onStart runs the base start chain, which does not finish a subclass.
        onStart()
    }

    protected open fun walkClip(): String? {
        val script = getScript()
        val name = script.getAnimationForTurn(0f, false)
        // null when the skeleton has no such clip, and then the actor moves without one.
        return if (script.getSpineObject().state.hasAnimation(name)) name else null
    }

    private fun currentSpeed(): Float {
        val script = getScript()
        val actor = script.getSpineActor()
        // The first match wins: an explicit speed, then runSpeed for isFast or isRunning, then the
        // script's speed, then walkSpeed. E.g. walkSpeed 50 with speedFactor 1.2 gives 60.
        val base = when {
            speed > 0f -> speed
            isFast || isRunning -> actor.runSpeed
            script.getSpeed() > 0f -> script.getSpeed()
            else -> actor.walkSpeed
        }
        return base * actor.speedFactor
    }

    override fun update(dt: Float) {
        val actor = getScript().getActor()
        var step = currentSpeed() * dt
        // Reaching a waypoint subtracts its distance from the step and carries the rest on to the
        // next. E.g. a step of 1.6 with 1.0 to go reaches the waypoint and moves 0.6 toward the
        // next one.
        while (waypoints.isNotEmpty() && step >= 0f) {
            val target = waypoints[0]
            val dx = target.x - actor.worldX
            val dz = target.y - actor.worldZ
            val dist = sqrt(dx * dx + dz * dz)
            // The facing changes only when x moves by more than 0.01, so a leg along z alone keeps
            // the last facing. dx < 0 gives 1, otherwise 2, and isFlipped swaps them through 3 −
            // facing.
            if (abs(dx) > 0.01f) {
                val facing = if (dx < 0f) 1 else 2
                actor.direction = if (isFlipped) 3 - facing else facing
            }
            val reach = if (exactTarget || waypoints.size > 1) 0f else tolerance
            if (dist <= step || dist <= reach) {
                actor.worldX = target.x
                actor.worldZ = target.y
                step -= dist
                waypoints.removeAt(0)
                continue
            }
            // Moves step units along the unit vector toward the waypoint; dist exceeds step here,
            // so the actor stops short of it.
            actor.worldX += dx / dist * step
            actor.worldZ += dz / dist * step
            break
        }
        if (waypoints.isEmpty()) arrive()
    }

    private fun arrive() {
        // A direction of 0 keeps the facing the walk left.
        if (direction != 0) getScript().getActor().direction = direction
        onArrive()
        finish()
    }

    /** Runs once when the actor has reached the end of the walk. */
    protected open fun onArrive() {}
}
