// Stand-in for the engine's actor event: which actor it concerns.
package rs.lib.mp.gl.actor

class Actor2dEvent(val actor: Actor)
