// Stand-in for the engine's display container: ordered children, looked up by name, ticked with it.
package rs.lib.mp.pixi

import geom.Point

open class Container : DisplayObject() {
    private val childList = ArrayList<DisplayObject>()

    val children: List<DisplayObject>
        get() = childList

    @JvmName("childrenFn")
    fun getChildren(): List<DisplayObject> = childList

    open fun addChild(child: DisplayObject) {
        child.parent?.removeChild(child)
        childList.add(child)
        child.parent = this
        child.doStageAdded()
    }

    open fun removeChild(child: DisplayObject) {
        if (!childList.remove(child)) return
        child.parent = null
        child.doStageRemoved()
    }

    fun getChildByName(name: String): DisplayObject? = childList.firstOrNull { it.name == name }

    fun getChildByNameOrNullRecursive(name: String): DisplayObject? {
        getChildByName(name)?.let { return it }
        for (child in childList) {
            (child as? Container)?.getChildByNameOrNullRecursive(name)?.let { return it }
        }
        return null
    }

    fun disposeChildren() {
        for (child in childList.toList()) {
            removeChild(child)
            child.dispose()
        }
    }

    fun localToGlobal(p: Point): Point = Point(p.x + globalX(), p.y + globalY())

    fun globalToLocal(p: Point): Point = Point(p.x - globalX(), p.y - globalY())

    override fun tick(deltaMs: Long) {
        for (child in childList.toList()) {
            if (child.parent == this) child.tick(deltaMs)
        }
    }

    override fun dispose() {
        disposeChildren()
        super.dispose()
    }
}
