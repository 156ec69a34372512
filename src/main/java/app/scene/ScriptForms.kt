package app.scene

import village.LandscapeScript

// The forms the duet scenes read on their scripts, forwarding to LandscapeScript's members.

/** The script's flag bits, unsigned, as the scenes test them (`flags and 1u`). */
val LandscapeScript.flags: UInt
    get() = getFlags().toUInt()

fun LandscapeScript.flags(): UInt = getFlags().toUInt()

/** Whether the script is still running (not finished); NAMES D6. */
val LandscapeScript.isRunning: Boolean
    get() = !isFinished()

/** The partner scripts this script is paired with in a duet; NAMES D5. */
val LandscapeScript.activities: MutableSet<LandscapeScript>
    get() = getActivities()
