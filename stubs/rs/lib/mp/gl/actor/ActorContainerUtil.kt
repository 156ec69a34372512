// Stand-in for the engine's actor layer setup.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.Container

object ActorContainerUtil {
    /** Turns on depth sorting for an actor layer. */
    fun setup(container: Container) {
        (container as? ActorContainer)?.isDepthSorted = true
    }
}
