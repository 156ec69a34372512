// Stand-in for the engine's landscape actor: an actor of a landscape view drawn with one sprite.
package yo.lib.mp.gl.landscape.actor

import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject

open class LandscapeActor(val landscapeView: LandscapeView, sprite: DisplayObject) : Actor() {
    init {
        content = sprite
    }
}
