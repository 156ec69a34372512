// Stand-in for the engine's filled circle sprite.
package rs.lib.mp.pixi

open class ColorDot : DisplayObject() {
    private var color = 0
    private var radius = 0f

    fun getColor(): Int = color

    fun setColor(value: Int) {
        color = value
    }

    fun getRadius(): Float = radius

    fun setRadius(value: Float) {
        radius = value
    }
}
