// Stand-in for the engine's display object: a named node of the display tree, ticked each frame.
package rs.lib.mp.pixi

import util.NameHash

/** Callers use both the property and the get/set form, so both are declared (the funs under other JVM names). */
open class DisplayObject {
    open var name: String = ""
    val nameHash: Int
        get() = NameHash.hash(name)
    var parent: Container? = null
        internal set
    open var isVisible = true
    var alpha = 1f
    /** Position in the parent, in pixels. */
    var x = 0f
    var y = 0f
    var isDisposed = false
        private set

    var visible: Boolean
        get() = isVisible
        @JvmName("visibleAliasSet")
        set(value) {
            isVisible = value
        }

    @JvmName("nameFn")
    fun getName(): String = name

    @JvmName("nameSetFn")
    fun setName(value: String) {
        name = value
    }

    fun requireName(): String = name.ifEmpty { error("display object has no name") }

    @JvmName("parentFn")
    fun getParent(): Container? = parent

    @JvmName("isVisibleFn")
    fun isVisible(): Boolean = isVisible

    @JvmName("visibleSetFn")
    fun setVisible(value: Boolean) {
        isVisible = value
    }

    @JvmName("alphaFn")
    fun getAlpha(): Float = alpha

    @JvmName("alphaSetFn")
    fun setAlpha(value: Float) {
        alpha = value
    }

    @JvmName("isDisposedFn")
    fun isDisposed(): Boolean = isDisposed

    fun isOnStage(): Boolean = parent != null

    /** Position in the root, in pixels. */
    fun globalX(): Float = x + (parent?.globalX() ?: 0f)

    fun globalY(): Float = y + (parent?.globalY() ?: 0f)

    open fun tick(deltaMs: Long) {}

    open fun doStageAdded() {}

    open fun doStageRemoved() {}

    open fun dispose() {
        if (isDisposed) return
        parent?.removeChild(this)
        isDisposed = true
    }
}
