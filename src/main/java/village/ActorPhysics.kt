/*
 * Moves a spine actor over the landscape from a velocity vector whose x and z are ground motion
 * and whose y is vertical. Callers change velocity by impulses, by steering toward a target
 * (setVelocity, steer, approach) or by forces, and integrate() does most of the work. It turns
 * force plus gravity into a new velocity by the inertia mode and settles height against the
 * ground. It then maps the ground velocity into a screen-space step, sized from the actor's side,
 * diagonal and front speeds, and maps it back to world x and z. step() runs integrate() with a
 * force that keeps the steered velocity and records the distance actually moved.
 */
package village

import spine.SpineActor
import rs.lib.mp.spine.SpineObject
import util.MathUtil
import geom.Point
import geom.Vector3
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sqrt

class ActorPhysics(private val script: LandscapeScript) {
    /**
     * Fetched from the script on every access rather than stored, so it always follows whatever
     * object the script returns now.
     */
    private val spine: SpineObject
        get() = script.getSpineObject()

    private val actor: SpineActor
        get() = script.getSpineActor()

    /**
     * The JvmName annotations give the property accessors their own JVM names, so they don't clash
     * with the explicit getVelocity() and setVelocity(Vector3) below.
     */
    @get:JvmName("velocityValue")
    @set:JvmName("velocitySet")
    var velocity: Vector3 = Vector3(0f)
    /**
     * Rate per second used by setVelocity(): k = min(1, damping * dt), so at 2 and dt 0.1 a call
     * closes 20% of the gap to the target, and at dt 0.5 or more it jumps straight to it.
     */
    var damping = 2f
    /**
     * Renamed setter avoids a JVM clash with setInertiaMode() below.
     */
    @set:JvmName("inertiaModeSet")
    var inertiaMode = SpineActor.InertiaMode.NO_INERTIA
    /**
     * When false, integrate() adds no vertical force and leaves the actor's height alone.
     */
    var gravityEnabled = true
    /**
     * Extra vertical force added to gravity by the next integrate() call only, which then resets
     * it to 0.
     */
    private var jumpBoost = 0f

    /**
     * Impulse is an x/z pair: the point's second value goes to velocity z. Impulse (10, 4) with
     * mass 2 adds 5 to x and 2 to z.
     */
    fun applyImpulse(impulse: Point, mass: Float) {
        velocity.getValues()[0] += impulse.getValues()[0] / mass
        velocity.getValues()[2] += impulse.getValues()[1] / mass
    }

    // Eases the actor back from the front edge while it stands between the nodes 9 and 3.
    fun applyEdgeDamping(dt: Float) {
        val nav = script.getNav()
        // Needs all three nodes; without them nothing is damped.
        if (!nav.hasNodes(listOf(9, 3, 15))) return

        val leftPos = nav.getNode(9).getPosition()
        val rightPos = nav.getNode(3).getPosition()
        val farPos = nav.getNode(15).getPosition()

        // Acts only when the actor is more than 5 units right of node 9 and left of node 3.
        if (actor.getWorldX() > leftPos.getValues()[0] + 5f && actor.getWorldX() < rightPos.getValues()[0]) {
            // ...and nearer than the midpoint between the second coordinates of nodes 15 and 9.
            if (actor.getWorldZ() < (farPos.getValues()[1] + leftPos.getValues()[1]) / 2f) {
                val edgeZ = Landscape.FRONT_EDGE.getZ() - 1f
                if (actor.getWorldZ() > edgeZ) {
                    velocity.getValues()[2] = 0f
                    // Z velocity was zeroed so the next move doesn't push it back out. The gap
                    // beyond edgeZ then shrinks by exp(-10 dt) each call; at dt 0.1 about 37% of
                    // it remains.
                    actor.setWorldZ(edgeZ + (actor.getWorldZ() - edgeZ) * exp(-dt * 10f))
                }
            }
        }
    }

    /**
     * Force point's second value becomes z; no vertical force is passed in.
     */
    fun applyForce(force: Point, mass: Float, dt: Float) {
        integrate(Vector3(force.getValues()[0], 0f, force.getValues()[1]), mass, dt)
    }

    fun integrate(force: Vector3, mass: Float, rawDt: Float) {
        check(force.isValid())
        // A long frame is treated as at most 0.1 s, so dt 0.5 moves only as far as dt 0.1.
        val dt = min(rawDt, 0.1f)
        val position = script.getCurrentPosition()
        // Positive y points toward the ground: height grows by vy*dt and is clamped at groundY
        // below.
        val gravity = Vector3(0f, if (gravityEnabled) jumpBoost + 200f else 0f, 0f)
        jumpBoost = 0f

        check(position.isValid())

        val total = Vector3(
            force.getValues()[0] + gravity.getValues()[0],
            force.getValues()[1] + gravity.getValues()[1],
            force.getValues()[2] + gravity.getValues()[2]
        )

        // INERTIA applies drag proportional to momentum: v += (F - 0.9*m*v)*dt. With m 1, v 10, F
        // 0 and dt 0.1 this gives 10 - 0.9 = 9.1. NO_INERTIA keeps no memory of the previous
        // velocity: it is half the total force, so gravity alone gives vy 100.
        when (inertiaMode) {
            SpineActor.InertiaMode.INERTIA -> {
                val v = velocity
                val momentum = Vector3(v.getValues()[0] * mass, v.getValues()[1] * mass, v.getValues()[2] * mass)
                val target = Vector3(
                    momentum.getValues()[0] * 0.9f,
                    momentum.getValues()[1] * 0.9f,
                    momentum.getValues()[2] * 0.9f
                )
                val delta = Vector3(
                    total.getValues()[0] - target.getValues()[0],
                    total.getValues()[1] - target.getValues()[1],
                    total.getValues()[2] - target.getValues()[2]
                )
                val step = Vector3(delta.getValues()[0] * dt, delta.getValues()[1] * dt, delta.getValues()[2] * dt)
                velocity = Vector3(
                    v.getValues()[0] + step.getValues()[0],
                    v.getValues()[1] + step.getValues()[1],
                    v.getValues()[2] + step.getValues()[2]
                )
            }
            SpineActor.InertiaMode.NO_INERTIA -> {
                velocity = Vector3(total.getValues()[0] * 0.5f, total.getValues()[1] * 0.5f, total.getValues()[2] * 0.5f)
            }
        }

        check(velocity.isValid())

        // Above the normal speed, the ground velocity (x, z) is divided by the speed factor.
        if (actor.getSpeedFactor() > 1.0001f) {
            val p = Point(velocity.getValues()[0], velocity.getValues()[2])
            p.div(actor.getSpeedFactor()).let { velocity.getValues()[0] = it.x; velocity.getValues()[2] = it.y }
            check(velocity.isValid())
        }

        if (gravityEnabled) {
            // Ground height is the negated edge falloff at the script's position.
            val groundY = -script.getEdgeFalloff(script.getCurrentPosition())
            actor.setWorldY(actor.getWorldY() + velocity.getValues()[1] * dt)
            // Reaching or passing the ground clamps the actor to it and ends vertical motion.
            if (actor.getWorldY() >= groundY) {
                actor.setWorldY(groundY)
                velocity.getValues()[1] = 0f
                velocity.getValues()[1] = 0f
            }
            check(!actor.getWorldY().isInfinite() && !actor.getWorldY().isNaN())
        }

        // Positions with x above 10000 or a second coordinate below 1e-6 get no ground movement
        // this frame.
        if (position.getValues()[0] > 10000.0 || position.getValues()[1] < 1e-6f) return
        val velPt = Point(velocity.getValues()[0], velocity.getValues()[2])
        // No horizontal movement when the x/z velocity's squared length is at most 1e-6.
        if (velPt.getValues()[0] * velPt.getValues()[0] + velPt.getValues()[1] * velPt.getValues()[1] <= 1e-6f) return

        // The world point one step ahead is mapped to image space together with the current one,
        // so direction is judged on screen.
        val desired = position.plus(Point(velocity.getValues()[0], velocity.getValues()[2]).times(dt))
        val imagePos = script.worldToImage(position)
        check(imagePos.isValid())

        val imageDesired = script.worldToImage(desired)
        check(imageDesired.isValid())

        val deltaXz = imageDesired.minus(imagePos)
        if (deltaXz.getValues()[0] * deltaXz.getValues()[0] + deltaXz.getValues()[1] * deltaXz.getValues()[1] <= 1e-6f) return

        // Only the screen direction is kept; finalSpeed below sets the length.
        deltaXz.normalize()
        check(deltaXz.isValid())

        val angle: Float
        val divisor: Float
        // t runs from 0 (side-on) to 1 (front-on). BY_DIRECTION uses acos(|dx|)*2/π: a horizontal
        // direction (|dx| 1) gives 0, a diagonal (|dx| 0.707) gives π/2 and so 0.5, and a vertical
        // one (|dx| 0) gives 1. BY_ANIMATION divides the track's angle by 90.
        when (actor.getRotationMode()) {
            SpineActor.RotationMode.BY_DIRECTION -> {
                angle = acos(abs(deltaXz.getValues()[0])) * 2f
                divisor = PI.toFloat()
            }
            SpineActor.RotationMode.BY_ANIMATION -> {
                // Fails if track 0 has no current entry.
                val track = checkNotNull(spine.getState().getCurrent(0))
                angle = abs(script.getAngleByTrack(track)).toFloat()
                divisor = 90f
            }
        }

        val t = angle / divisor
        check(!t.isInfinite() && !t.isNaN())

        // Blend between side, diagonal and front speeds by the turn ratio.
        val sideSpeed = actor.getSideSpeed()
        val diagonalSpeed = actor.getDiagonalSpeed()
        // The first smoothStep spans t from 0 to 0.5 and the second from 0.5 to 1. The blended
        // speed is then multiplied by the perspective scale at the position's depth.
        val speedBase = sideSpeed + (diagonalSpeed - sideSpeed) * MathUtil.smoothStep(t, 0f, 0.5f)
        val speed = (speedBase + (actor.getFrontSpeed() - speedBase) * MathUtil.smoothStep(t, 0.5f, 1f)) *
                script.getLandscapeView().getPerspective().scaleAt(position.getValues()[1])
        val turnScale = Point(velocity.getValues()[0], velocity.getValues()[2])
        // The x/z velocity acts as a multiplier of the actor's speed: speed 50, velocity length 2
        // and script scale 1 give 100 image units per second.
        val finalSpeed = speed * sqrt(turnScale.getValues()[0] * turnScale.getValues()[0] + turnScale.getValues()[1] * turnScale.getValues()[1]) * script.getScale()
        check(!finalSpeed.isInfinite() && !finalSpeed.isNaN())

        // New image position = old + unit direction * dt * finalSpeed, converted back to world
        // coordinates below.
        val targetImage = imagePos.plus(deltaXz.times(dt).times(finalSpeed))
        check(targetImage.isValid())

        val worldPos = script.imageToWorld(targetImage)
        check(worldPos.isValid())

        // World x and z, shifted by the script's offset, become the actor's new ground position.
        val worldPt = Point(worldPos.getValues()[0], worldPos.getValues()[2]).plus(script.getOffset())
        check(worldPt.isValid())

        actor.setWorldX(worldPt.getValues()[0])
        actor.setWorldZ(worldPt.getValues()[1])
        check(!actor.getWorldX().isInfinite() && !actor.getWorldX().isNaN())
        check(!actor.getWorldZ().isInfinite() && !actor.getWorldZ().isNaN())
    }

    // Off: step() leaves the actor where it is (scenes that place the actor themselves).
    var isEnabled = true
    // The horizontal velocity is a multiple of the actor's own speeds; this caps its length.
    private var maxSpeed = Float.MAX_VALUE
    /**
     * Only read through getMaxAccel() here.
     */
    private var maxAccel = 4f
    /**
     * Passed as the second argument to the speed function.
     */
    private var baseSpeed = 1f
    // Maps (clip on track 0, base speed) to a target speed; NaN means "no speed of its own".
    private var speedFunction: ((String, Float) -> Float)? = null
    /**
     * Written by step(), read through getCurrentStep().
     */
    private var stepSpeed = 0f
    private val clock = Timer()

    /**
     * Returns the live vector, not a copy, so writes into it change the actor's velocity.
     */
    fun getVelocity(): Vector3 = velocity

    fun setVelocity(v: Vector3) {
        velocity = v
    }

    // Moves the velocity toward target at the damping rate; nothing moves until step().
    fun setVelocity(target: Vector3, current: Vector3, dt: Float) {
        val k = min(1f, damping * dt)
        val v = current.getValues()
        val t = target.getValues()
        // Only x and z are blended; y stays as in current. For current x 0, target x 10, damping 2
        // and dt 0.1, k is 0.2 and x becomes 2.
        val next = Vector3(v[0] + (t[0] - v[0]) * k, v[1], v[2] + (t[2] - v[2]) * k)
        val len = sqrt(next.getValues()[0] * next.getValues()[0] + next.getValues()[2] * next.getValues()[2])
        // Scales x and z together, keeping direction: (3, 4) has length 5, and with maxSpeed 2.5
        // it becomes (1.5, 2).
        if (len > maxSpeed) {
            next.getValues()[0] *= maxSpeed / len
            next.getValues()[2] *= maxSpeed / len
        }
        velocity = next
    }

    // desired is the wanted x/z velocity.
    fun steer(desired: Point, current: Vector3, dt: Float) {
        // Target y is 0 but unused, because setVelocity() keeps current's y.
        setVelocity(Vector3(desired.getValues()[0], 0f, desired.getValues()[1]), current, dt)
    }

    // Steers toward target at rate, then moves.
    fun approach(target: Point, rate: Float, dt: Float) {
        // The given rate applies only to this steer call; damping is restored before stepping.
        val saved = damping
        damping = rate
        steer(target, velocity, dt)
        damping = saved
        step(dt)
    }

    // Moves the actor one frame, keeping the steered velocity.
    fun step(dt: Float) {
        if (!isEnabled || dt <= 0f) return
        val before = script.getCurrentPosition()
        val v = velocity.getValues()
        // The force under which integrate() keeps the velocity as it is (mass 1).
        val hold = if (inertiaMode == SpineActor.InertiaMode.NO_INERTIA) 2f else 0.9f
        // Check for mass 1: NO_INERTIA gives 2v * 0.5 = v, and INERTIA gives delta 0.9v - 0.9v =
        // 0. Either way x and z stay unchanged.
        integrate(Vector3(v[0] * hold, 0f, v[2] * hold), 1f, dt)
        val after = script.getCurrentPosition()
        val dx = after.getValues()[0] - before.getValues()[0]
        val dz = after.getValues()[1] - before.getValues()[1]
        // Divides by the same 0.1 cap as integrate(): moving 3 units in a 0.25 s frame gives 3 /
        // 0.1 = 30.
        stepSpeed = sqrt(dx * dx + dz * dz) / min(dt, 0.1f)
    }

    /**
     * A new snapshot on each call; later steps don't change it.
     */
    fun getCurrentStep(): Step = Step(stepSpeed)

    fun getMode(): SpineActor.InertiaMode = inertiaMode

    fun setInertiaMode(mode: SpineActor.InertiaMode) {
        inertiaMode = mode
    }

    /**
     * Like setNoInertia below, only stores the given mode.
     */
    fun setInertia(mode: SpineActor.InertiaMode) = setInertiaMode(mode)

    fun setNoInertia(mode: SpineActor.InertiaMode) = setInertiaMode(mode)

    /**
     * Only setVelocity() applies this cap; integrate() and applyImpulse() don't.
     */
    fun setMaxSpeed(speed: Float) {
        maxSpeed = speed
    }

    fun getMaxAccel(): Float = maxAccel

    fun getBaseSpeed(): Float = baseSpeed

    /**
     * Null removes the function, and getTargetSpeed() then returns 0.
     */
    fun setSpeedFunction(fn: ((String, Float) -> Float)?) {
        speedFunction = fn
    }

    // Clip names now on the actor's tracks, track 0 first ("" for an empty track).
    fun getCurrentAnimations(): Array<String> = Array(actor.getTracks().size) { actor.getTracks()[it]?.getAnimationName() ?: "" }

    // The speed function's answer for the clip on track 0, or 0 when it has none.
    fun getTargetSpeed(): Float {
        // With no tracks the name passed is "". A missing function and a NaN answer both give 0.
        val speed = speedFunction?.invoke(getCurrentAnimations().firstOrNull() ?: "", baseSpeed) ?: return 0f
        return if (speed.isNaN()) 0f else speed
    }

    /**
     * The same Timer instance every call.
     */
    fun timer(): Timer = clock

    // Called by the script every frame, also while disabled.
    fun advanceTimer(dt: Float) {
        clock.add(dt)
    }

    // World speed of the last step (units per second).
    class Step(private val speed: Float) {
        fun getSpeed(): Float = speed
    }

    // Seconds since the script started moving this actor.
    class Timer {
        private var seconds = 0f
        fun getSeconds(): Float = seconds
        fun add(dt: Float) {
            seconds += dt
        }
    }
}
