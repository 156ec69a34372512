/*
 * Defines a landscape actor named "debugDestination", drawn as a half-transparent dot of radius 5
 * built by the file-private factory below.
 */
package village

import landscape.LandscapeModel
import rs.lib.mp.pixi.ColorDot
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class DebugDestinationActor(landscape: LandscapeModel) : LandscapeActor(landscape.getView(), createDebugSprite()) {
    init {
        setName("debugDestination")
    }
}

private fun createDebugSprite(): ColorDot {
    return ColorDot().apply {
        setColor(0x4e8c)
        setAlpha(0.5f)
        setRadius(5f)
    }
}
