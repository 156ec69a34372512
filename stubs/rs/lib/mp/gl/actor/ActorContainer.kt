// Stand-in for the engine's actor layer: a container that can keep its actors in depth order.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.Container

open class ActorContainer : Container() {
    var isDepthSorted = false

    /** Actors further away (bigger worldZ) come first, so nearer ones are drawn over them. */
    fun sortedActors(): List<Actor> = children.filterIsInstance<Actor>().sortedByDescending { it.worldZ }
}
