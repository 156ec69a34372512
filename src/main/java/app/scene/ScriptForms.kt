/*
 * Extension forms that let the duet scenes call LandscapeScript, DogScript, GrandpaBase and
 * ProfileYawnBehavior by the names they use. Each form forwards to a single member and keeps no
 * state of its own. The flags property and flags() both convert getFlags() to UInt, so tests such
 * as `flags and 1u` stay unsigned. idleAnimation casts the spine actor to WalkActor and throws
 * ClassCastException for any other actor. The receiver of TurnCommand is never read and only gives
 * the scenes their call form. SceneHelper(target) here and SceneHelper's companion invoke both
 * build the same GoTargetActivity.
 */
package app.scene

import app.behavior.pets.ProfileYawnBehavior
import app.behavior.scene.DogScript
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBase
import app.state.ScriptCommand
import app.walk.GoTargetActivity
import geom.Point
import village.LandscapeScript
import village.WalkTarget
import walk.WalkActor

// The forms the duet scenes read on their scripts, forwarding to LandscapeScript's members.

/** The script's flag bits, unsigned, as the scenes test them (`flags and 1u`). */
val LandscapeScript.flags: UInt
    get() = getFlags().toUInt()

/**
 * Function form of the flags property; both read getFlags() afresh on every call.
 */
fun LandscapeScript.flags(): UInt = getFlags().toUInt()

/** Whether the script is still running (not finished). */
val LandscapeScript.isRunning: Boolean
    get() = !isFinished()

/** The partner scripts this script is paired with in a duet. */
val LandscapeScript.activities: MutableSet<LandscapeScript>
    get() = getActivities()


/** A turn to [direction], built on the script that queues it. */
fun LandscapeScript.TurnCommand(direction: Int): app.state.TurnCommand = app.state.TurnCommand(direction)

/** The stand clip of the script's human. */
val LandscapeScript.idleAnimation: String
    get() = (getSpineActor() as WalkActor).idleAnimation

/** Grandpa, the actor of a grandpa script. */
fun GrandpaBase.grandpaActor(): GrandpaActor = getGrandpa()

/** A one-clip dog command (DogScript.AnimationAction). */
fun DogScript.DogAnim(name: String): ScriptCommand = AnimationAction(name)

/** Walks to [target], then hands over to its script: the runner of a walk target. */
fun SceneHelper(target: WalkTarget): GoTargetActivity = GoTargetActivity(target)

/** Puts the cat into grandma's profile slot (ProfileYawnBehavior.attachCatToProfileSlot). */
fun ProfileYawnBehavior.attachCatToProfile() = attachCatToProfileSlot()

/** The profile slot's settings: its offset (x, y) from grandma's profile. */
fun ProfileYawnBehavior.Companion.config(): Point = slotOffset

/**
 * A duet part's join check, run again a moment after its queue ran empty (not at once: a check that
 * queues only an instant step would otherwise refill the queue over and over within one frame).
 */
fun LandscapeScript.recheck(check: () -> Unit) = waitThen(100L, check)
