/*
 * Describes where a walker should go: either a nav node (nodeId other than -1) shifted by xOffset
 * and zOffset, or a raw x paired with a z or with a level whose default z is used. resolve turns
 * this into an x and a facing direction, computeZ gives the z, and locate joins both into the
 * point where applyTo puts the actor. Side offsets shift x per facing and are chosen either by the
 * fixed direction or by whichever side is nearer the actor. Many members below are extra accessors
 * for the same fields.
 */
package village

import geom.Point
import landscape.LandscapeView
import kotlin.math.abs
import levels.Level.LevelId
import navigation.NavGraph
import rs.lib.mp.gl.actor.Actor
import util.MathUtil
import village.animal.script.ScriptedAnimal

open class WalkTarget {
    companion object {
        /**
         * Works like computeX, except that a raw x is returned without any side offset; only the
         * nav-node case adds offsetFor the walker's direction. Throws when neither nodeId nor x is
         * set.
         */
        fun positionX(s: ScriptSpineActor, target: WalkTarget): Float {
            val x: Float
            if (target.nodeId == -1) {
                check(!target.x.isNaN())
                x = target.x
            } else {
                x = s.nav.node(target.nodeId).position().values()[0] +
                    target.xOffset + target.offsetFor(s.direction)
            }
            return x
        }
    }

    /**
     * -1 means no nav node, and every method then falls back to x, z or level.
     */
    var nodeId: Int = -1
    var x: Float = Float.NaN
    var z: Float = Float.NaN
    var level: LevelId = LevelId.none()
    /**
     * 0 accepts any facing; any other value fixes the facing and wins over the walker's own
     * direction in offsetFor and resolve.
     */
    var direction = 0
    var stops: Array<Facing> = arrayOf()
    var xOffset = 0f
    var zOffset = 0f
    /**
     * In resolve, index 0 is used for facing 2 and index 1 for facing 1.
     */
    var sideOffsets: Array<Float>? = null
    var placed = false
    var reversed = false
    var active = false
        protected set
    var enabled = true

    constructor()

    constructor(nodeId: Int) {
        this.nodeId = nodeId
    }

    constructor(x: Float, z: Float) {
        this.x = x
        this.z = z
    }

    constructor(x: Float, levelId: LevelId) {
        this.x = x
        this.level = levelId
    }

    override fun toString(): String {
        return "Target, nodeId=$nodeId, x=$x, z=$z, levelId=${level.id()}" + ", xOffset=${xOffset}, zOffset=$zOffset"
    }

    /**
     * @param d used for resolving sided offsets
     */
    fun computeX(nav: NavGraph, d: Int): Float {
        val x: Float
        if (nodeId == -1) {
            check(!this.x.isNaN())
            x = this.x + offsetFor(d)
        } else {
            x = nav.node(nodeId).position().values()[0] + xOffset + offsetFor(d)
        }
        return x
    }

    /**
     * Precedence is nav node, then an explicit z, then the level's default z; with none of them
     * set, the check throws IllegalStateException.
     */
    fun computeZ(s: ScriptSpineActor): Float {
        if (nodeId != -1) return computeZFromNav(s.nav)
        if (!z.isNaN()) return z
        check(level != LevelId.none()) { "No way to resolve z" }
        return s.effects.getLevelInfo(level).getDefaultZ()
    }

    /**
     * Compute z in world coordinates from nav graph.
     */
    fun computeZFromNav(nav: NavGraph): Float {
        val z: Float
        if (nodeId == -1) {
            check(!this.z.isNaN())
            z = this.z
        } else {
            // The nav point's second value is its z.
            z = nav.node(nodeId).position().values()[1] + zOffset
        }
        return z
    }

    fun matchesDirection(d: Int): Boolean {
        if (direction == 0) return true
        return d == direction
    }

    /**
     * A walker direction that the target does not accept is replaced by the target's own
     * direction; with direction 0, every value is accepted.
     */
    fun offsetFor(direction: Int): Float {
        val offsets = sideOffsets ?: return 0f
        val d = if (matchesDirection(direction)) direction else this.direction
        val index = MathUtil.directionIndex(d) - 1
        return offsets[index]
    }

    fun hasPosition(): Boolean {
        // True if any one coordinate source is set, even a lone z.
        return nodeId != -1 || !x.isNaN() || !z.isNaN()
    }

    fun getPosition(s: ScriptSpineActor): Point {
        return locate(s).first
    }

    fun isAheadOf(s: ScriptSpineActor): Boolean {
        val targetX = computeX(s.nav, s.direction)
        val currentX = s.actor.worldX
        // Positive only when the target lies on the side that the sign of the walker's direction
        // points to; an equal x gives false.
        return MathUtil.sign(s.direction) * (targetX - currentX) > 0
    }

    /**
     * Resolves the target x and the facing direction; with side offsets and no fixed
     * direction, the side closer to the actor is chosen.
     */
    fun resolve(s: ScriptSpineActor): Pair<Float, Int> {
        val currentX = s.actor.worldX
        val sideOffsets = sideOffsets
        var x: Float
        if (nodeId == -1) {
            check(!this.x.isNaN())
            x = this.x
        } else x = s.nav.node(nodeId).position().values()[0] + xOffset

        val direction = direction
        val d: Int
        if (direction != 0) {
            x += offsetFor(direction)
            d = direction
        } else if (sideOffsets == null) d = if (currentX < x) 2 else 1
        else {
            // calculate automatically
            val xLeft = x + sideOffsets[0]
            val xRight = x + sideOffsets.get(1)
            val dLeft = abs(currentX - xLeft)
            val dRight = abs(currentX - xRight)
            // With x = 200, offsets [-30, 30] and the actor at 100, xLeft 170 is 70 away and
            // xRight 230 is 130 away, so x = 170 and d = 2; a tie picks the right side.
            if (dLeft < dRight) {
                x = xLeft
                d = 2
            } else {
                x = xRight
                d = 1
            }
        }
        return Pair(x, d)
    }

    fun applyTo(actor: Actor) {
        if (level != LevelId.none() && actor is ScriptedAnimal) {
            actor.levelId = level
        }

        if (hasPosition()) {
            // Throws ClassCastException when the actor's current script is not a ScriptSpineActor.
            val s = actor.currentScript as ScriptSpineActor
            val (point, facing) = locate(s)
            actor.setWorldPositionXZ(point)
            actor.setDirection(facing)
        } else if (direction != 0) {
            actor.setDirection(direction)
        }
    }

    fun locate(s: ScriptSpineActor): Pair<Point, Int> {
        val (x, direction) = resolve(s)
        // z does not depend on which side resolve picked.
        val z = computeZ(s)

        return Pair(Point(x, z), direction)
    }

    class Facing(val index: Int, private val direction: Int = 0) {
        /**
         * A facing of 0 accepts every direction.
         */
        fun matchesFacing(direction: Int): Boolean = this.direction == 0 || direction == this.direction

        fun accepts(direction: Int): Boolean = matchesFacing(direction)

        fun facingDirection(): Int = direction
    }

    // Other forms callers use for the members above.
    var levelId: LevelId
        get() = level
        set(value) {
            level = value
        }
    val hasPosition: Boolean
        get() = hasPosition()
    var isPlaced: Boolean
        get() = placed
        @JvmName("setIsPlaced") set(value) {
            placed = value
        }
    var isEnabled: Boolean
        get() = enabled
        @JvmName("setIsEnabled") set(value) {
            enabled = value
        }
    var directionValue: Int
        get() = direction
        set(value) {
            direction = value
        }
    var worldX: Float
        get() = x
        set(value) {
            x = value
        }
    val exits: List<Facing>
        get() = stops.asList()

    /** Set on the pass-through points a long walk is split into (WalkTargetCalculator). */
    var isIntermediate = false
    var isPassThrough = false

    /** Walk style for the walk to this target: run speed, speed (world units/s, 0 = the walker's own), arrival tolerance. */
    var isRunning = false
    var speed = 0f
    var tolerance = 1f

    /**
     * JvmName keeps this from clashing with the property setter's JVM name, and the same holds for
     * the other explicit setters below.
     */
    @JvmName("setNodeIdValue") fun setNodeId(value: Int) {
        nodeId = value
    }

    /** A level number given as an int is the nav node of the target. */
    fun setLevel(value: Int) {
        nodeId = value
    }

    fun level(): Int = nodeId

    @JvmName("setXValue") fun setX(value: Float) {
        x = value
    }

    @JvmName("setZValue") fun setZ(value: Float) {
        z = value
    }

    @JvmName("setXOffsetValue") fun setXOffset(value: Float) {
        xOffset = value
    }

    @JvmName("setZOffsetValue") fun setZOffset(value: Float) {
        zOffset = value
    }

    @JvmName("setPlacedValue") fun setPlaced(value: Boolean) {
        placed = value
    }

    /**
     * Writes placed, the same flag that isPlaced and setPlaced use.
     */
    fun setImmediate(value: Boolean) {
        placed = value
    }

    @JvmName("setActiveValue") fun setActive(value: Boolean) {
        placed = value
    }

    @JvmName("setEnabledValue") fun setEnabled(value: Boolean) {
        enabled = value
    }

    @JvmName("setReversedValue") fun setReversed(value: Boolean) {
        reversed = value
    }

    @JvmName("setDirectionValueOf") fun setDirectionValue(value: Int) {
        direction = value
    }

    fun computeXAndDirection(s: ScriptSpineActor): Pair<Float, Int> = resolve(s)

    /** x on the nav graph of the landscape the view shows. */
    fun computeX(view: LandscapeView, d: Int): Float = computeX((view.getLandscape() as VillageLandscape).getArena().spotGraph, d)
}

/** The facing an exit accepts (0 = any). */
val WalkTarget.Facing.direction: Int
    get() = facingDirection()

/** The script's facing (1 or 2), as a property. */
var LandscapeScript.direction: Int
    get() = getDirection()
    set(value) {
        setDirection(value)
    }
