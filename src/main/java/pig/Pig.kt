/*
 * Only sets skeleton names, the run clip as default and hidden visibility; setSpineObject starts
 * that clip looping once loaded.
 */
package pig

import landscape.LandscapeView
import spine.SpineActor

/** The pig: a prop actor the grandpa chases; hidden until a scene shows it. */
open class Pig(view: LandscapeView?) : SpineActor(view) {
    init {
        name = "pig"
        baseName = "pig"
        atlasName = "pig"
        skeletonFiles = arrayOf("pig.skel")
        defaultAnimation = "run"
        isVisible = false
    }
}
