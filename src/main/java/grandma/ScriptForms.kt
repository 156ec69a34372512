/*
 * Kotlin property forms of three LandscapeScript getters, so grandma scenes can write
 * script.scriptId, script.scale and script.pendingEvents; each one just calls the getter.
 */
package grandma

import rs.lib.mp.spine.SpineTrackEntry
import village.LandscapeScript

// The forms the grandma scenes read on their scripts, forwarding to LandscapeScript's members
// (the script's own fields of these names are private).


val LandscapeScript.scriptId: String
    get() = getScriptId()

val LandscapeScript.scale: Float
    get() = getScale()

val LandscapeScript.pendingEvents: ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>
    get() = getPendingEvents()
