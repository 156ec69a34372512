// Stand-in for the engine's landscape projector: world x/y/z to screen pixels, through the view's camera.
package landscape

import geom.Vector3
import landscape.LandscapeView

class Projector(private val view: LandscapeView) {
    fun toScreenX(x: Float, z: Float): Float = view.camera.project(Vector3(x, 0f, z)).x

    fun toScreenY(y: Float, z: Float): Float = view.camera.project(Vector3(0f, y, z)).y
}
