/*
 * Spine actor for the tractor: init fills in its skeleton, atlas and idle clip names, and start
 * hides it and parks it beyond a viewport edge.
 */
package tractor

import landscape.LandscapeView
import spine.SpineActor

/** The tractor crossing the village road; it runs a TractorScript when an event calls it. */
open class Tractor(view: LandscapeView?) : SpineActor(view) {
    init {
        name = "tractor"
        baseName = "tractor"
        atlasName = "tractor"
        skeletonFiles = arrayOf("tractor.skel")
        defaultAnimation = "idle"
    }

    /** Parks off screen on the left until a script drives it. */
    fun start() {
        // Side 1 here, while TractorScript picks sides with 3 minus direction.
        worldX = getOffViewportWorldX(1)
        isVisible = false
    }
}
