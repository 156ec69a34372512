// Stand-in for the engine's skeleton files: reads the placeholder data of a skeleton (clip lengths and keyed events).
package rs.lib.mp.spine

import rs.core.p

/**
 * The skeletons' art is missing, so each skeleton has a plain placeholder file on the class path,
 * `spine/<skeleton>.txt` (for "grandpa.skel": spine/grandpa.txt). Format, one animation a line:
 *
 *     <name> <seconds> [<event>@<seconds> ...]
 *
 * e.g. `fishing_finish 2.5 turn@1.6`. Blank lines and lines starting with # are skipped. An animation
 * missing from the file still plays, for [SpineStateData.DEFAULT_DURATION] and without events (logged once).
 */
object SkeletonPlaceholder {
    /** Reads the file of each skeleton in [skeletonFiles] (paths or names, ".skel"/".json" optional) into [data]. */
    fun load(data: SpineStateData, skeletonFiles: Array<String>) {
        for (file in skeletonFiles) {
            val skeleton = file.substringAfterLast('/').substringBeforeLast(".skel").substringBeforeLast(".json")
            val text = SkeletonPlaceholder::class.java.getResource("/spine/$skeleton.txt")?.readText() ?: continue
            data.skeletonName = skeleton
            for (line in text.lines()) {
                val words = line.trim().split(Regex("\\s+"))
                if (words.size < 2 || words[0].startsWith("#")) continue
                data.setDuration(words[0], words[1].toFloat())
                for (event in words.drop(2)) {
                    data.addEventAt(words[0], event.substringAfter('@').toFloat(), event.substringBefore('@'))
                }
            }
        }
    }

    /** Logs, once per skeleton and name, an animation its placeholder file lacks. */
    fun reportMissing(data: SpineStateData, name: String) {
        if (data.skeletonName != null && !data.isKnown(name) && data.reported.add(name)) {
            p("spine ${data.skeletonName}: no placeholder for \"$name\", plays ${SpineStateData.DEFAULT_DURATION} s")
        }
    }
}
