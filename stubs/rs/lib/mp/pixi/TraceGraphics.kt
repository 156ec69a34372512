// Stand-in for the engine's debug trail: a polyline of recent actor positions, projected to the screen.
package rs.lib.mp.pixi

import geom.Color
import geom.Point
import landscape.Projector

class TraceGraphics(val projector: Projector?, val container: Container?) : DisplayObject() {
    /** Packed 0xRRGGBB. */
    var color = 0
    var lineWidth = 1f
        private set
    var points: Array<Point> = emptyArray()
        private set
    var colors: Array<Color> = emptyArray()
        private set

    fun setLineWidth(width: Float) {
        lineWidth = width
    }

    fun setPoints(value: Array<Point>) {
        points = value
    }

    fun setColors(value: Array<Color>) {
        colors = value
    }

    fun clear() {
        points = emptyArray()
        colors = emptyArray()
    }
}
