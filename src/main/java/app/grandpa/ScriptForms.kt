/*
 * Extension forms that let the grandpa scenes read LandscapeScript and GrandpaBase state as
 * properties; each forwards on every read and keeps no state of its own.
 */
package app.grandpa

import ai.AiNode
import app.walk.SceneWalk
import geom.Point
import routine.GrandpaState
import rs.lib.mp.spine.SpineObject
import village.LandscapeScript

// The property forms the grandpa scenes read on their script where LandscapeScript keeps a private
// member of the same name; each forwards to LandscapeScript's accessor.

/** Seconds since the script started. */
val LandscapeScript.elapsedTime: Float
    get() = getElapsedTime()

/** The duet or other behaviour node running on this script; setting it starts the new node. */
var LandscapeScript.behaviorTree: AiNode?
    get() = getBehaviorTree()
    set(value) {
        // Each assignment goes through setBehaviorTree, so assigning the same node twice calls it
        // twice.
        setBehaviorTree(value)
    }

/** The script's flag bits. */
val LandscapeScript.flags: Int
    get() = getFlags()

/** The actor's offset from its path (x, z); writable through its coordinates. */
val LandscapeScript.offset: Point
    get() = getOffset()

/** The actor's spine object (GrandpaDiggingScene's form). */
fun LandscapeScript.getSpine(): SpineObject = getSpineObject()


// Grandpa's condition and actor in the forms the grandpa scenes read them on GrandpaBase.

val GrandpaBase.grandpa: GrandpaActor
    get() = getGrandpa()

/**
 * grandpaState, bodyState and getHealth all return the same GrandpaState object that getState
 * holds.
 */
val GrandpaBase.grandpaState: GrandpaState
    get() = getGrandpa().getState()

val GrandpaBase.bodyState: GrandpaState
    get() = getGrandpa().getState()

fun GrandpaBase.getHealth(): GrandpaState = getGrandpa().getState()

/** The walk that takes grandpa after a target; busy while it runs (the stretch guard reads it). */
val GrandpaBase.homeScript: SceneWalk
    get() = sceneWalk
