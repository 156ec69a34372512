// Stand-in for the engine's filled rectangle sprite.
package rs.lib.mp.pixi

open class ColorRect : DisplayObject() {
    private var width = 0f
    private var height = 0f
    private var color = 0
    private var pivotX = 0f
    private var pivotY = 0f

    fun getWidth(): Float = width

    fun setWidth(value: Float) {
        width = value
    }

    fun getHeight(): Float = height

    fun setHeight(value: Float) {
        height = value
    }

    fun getColor(): Int = color

    fun setColor(value: Int) {
        color = value
    }

    fun setPivotX(value: Float) {
        pivotX = value
    }

    fun setPivotY(value: Float) {
        pivotY = value
    }
}
