/*
 * Maps actor names to fixed seat offsets from the bench node; any other name gets 0.
 */
package controller

import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor

/** The bench in front of the house: where each actor sits on it, relative to the bench node. */
class BenchController(private val view: LandscapeView) {
    /** Seat offset along x from the bench node, by actor name. */
    fun getSeatOffset(actor: Actor): Float = SEATS[actor.name] ?: 0f

    /** World x of the bench seat of [actor], for a bench node at x 0. */
    fun getSeatX(actor: Actor): Float = getSeatOffset(actor)

    companion object {
        // Keyed by actor name: an actor named "cat" sits 90 to the right of the node.
        val SEATS = mapOf("grandpa" to -40f, "grandma" to 40f, "cat" to 90f, "dog" to -110f)
    }
}
