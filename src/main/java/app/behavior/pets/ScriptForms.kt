package app.behavior.pets

import spine.SpineActor
import village.LandscapeScript

// Other forms of LandscapeScript members that the cat behaviours call (LandscapeScript keeps a
// private member under some of these names, so they are extensions here).

/** True while the script runs: started, not yet finished or cancelled. */
val LandscapeScript.isActive: Boolean
    get() = isStarted && !isFinished()

/** Seconds since the script started. */
fun LandscapeScript.elapsedTime(): Float = getElapsedTime()

/** The script's actor as drawn on the stage; its screen scale sizes attached skeletons. */
fun LandscapeScript.getStage(): SpineActor = getSpineActor()
