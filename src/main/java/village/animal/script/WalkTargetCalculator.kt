/*
 * Splits a long walk into one random intermediate step toward the target. It returns null when the
 * target is within 250 in x or when the random step would overshoot. Otherwise it returns a
 * pass-through WalkTarget with z interpolated on the straight line to the target.
 */
package village.animal.script

import kotlin.random.Random
import rs.lib.mp.gl.actor.Actor
import village.ScriptSpineActor
import village.WalkTarget

class WalkTargetCalculator(private val script: ScriptSpineActor) {
    private var walkSpeed = 0.1f
    val actor: Actor
        get() = script.actor

    fun computeWalkTarget(target: WalkTarget): WalkTarget? {
        if (this.walkSpeed == 0f) return null

        val x = actor.worldX
        val z = actor.worldZ
        val targetX = target.computeX((actor.script as ScriptSpineActor).landscapeView, actor.direction)
        val targetZ = target.computeZ(actor.script as ScriptSpineActor)
        val dx = targetX - x
        if (Math.abs(dx) < 250) return null
        // With walkSpeed 0.1, a = 2000, so d falls between 50 and 2000.
        val a = if (walkSpeed > 0.01) 200f / walkSpeed else 1000f
        val minStep = 50f
        val stepRange = (a - minStep).coerceAtLeast(0f)
        val d = minStep + Random.nextFloat() * stepRange
        if (d > Math.abs(dx)) return null
        val x2 = x + Math.signum(dx) * d
        var z2 = z
        // For example, from (0, 0) toward (1000, 100) with d = 500, z2 = 0 + 500 * 100 / 1000 =
        // 50.
        if (z != targetZ) {
            // Interpolate z along the line towards the target
            z2 = z + (x2 - x) * (targetZ - z) / dx
        }
        val walkTarget = WalkTarget(x2, z2)
        walkTarget.isIntermediate = true
        walkTarget.isPassThrough = true
        return walkTarget
    }
}
