/*
 * Defines a landscape actor named "flag": a rectangle 1 by 20 units scaled by the view's pixel
 * ratio, with its pivot at half its width and its full height.
 */
package village

import landscape.LandscapeView
import rs.lib.mp.pixi.ColorRect
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class FlagActor(view: LandscapeView) : LandscapeActor(view, createFlagSprite(view)) {
    init {
        setName("flag")
    }
}

private fun createFlagSprite(view: LandscapeView): ColorRect {
    return ColorRect().apply {
        setWidth(1f * view.getPixelRatio())
        setHeight(20f * view.getPixelRatio())
        setColor(0xaf1900)
        setPivotX(getWidth() / 2f)
        setPivotY(getHeight())
    }
}
