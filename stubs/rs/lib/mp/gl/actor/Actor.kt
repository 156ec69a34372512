// Stand-in for the engine's display actor: a container placed in the 3-D world, facing left or right.
package rs.lib.mp.gl.actor

import action.ActionContext
import geom.Point
import rs.core.event.Signal
import rs.core.p
import rs.core.event.SimpleSignal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

/** Callers use both the property and the get/set form, so both are declared (the funs under other JVM names). */
open class Actor : Container() {
    var worldX = 0f
    var worldY = 0f
    var worldZ = 0f
    var scale = 1f
    val onDirectionChange = SimpleSignal()
    val onExit = Signal<Actor2dEvent>()

    /** The engine's log tells when an actor comes into view or leaves it. */
    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (value != super.isVisible && isOnStage()) p("$name " + if (value) "appears" else "leaves")
            super.isVisible = value
        }

    /** 1 or 2; a change tells onDirectionChange. */
    var direction = 1
        set(value) {
            if (field == value) return
            field = value
            onDirectionChange.dispatch()
        }

    /** The drawn body (a sprite or a spine object), kept as a child. */
    var content: DisplayObject? = null
        set(value) {
            field?.let { if (it.parent == this) removeChild(it) }
            field = value
            value?.let { addChild(it) }
        }

    /** The script the actor runs; an actor class that runs scripts overrides it. */
    open val script: ActionContext?
        get() = null
    val currentScript: ActionContext?
        get() = script

    /** Distance from the viewer in metres (world units are centimetres). */
    open val distanceMeters: Float
        get() = worldZ / 100f

    @JvmName("worldXFn")
    fun getWorldX(): Float = worldX

    @JvmName("worldXSetFn")
    fun setWorldX(value: Float) {
        worldX = value
    }

    @JvmName("worldYFn")
    fun getWorldY(): Float = worldY

    @JvmName("worldYSetFn")
    fun setWorldY(value: Float) {
        worldY = value
    }

    @JvmName("worldZFn")
    fun getWorldZ(): Float = worldZ

    @JvmName("worldZSetFn")
    fun setWorldZ(value: Float) {
        worldZ = value
    }

    fun setWorldPositionXZ(p: Point) {
        worldX = p.x
        worldZ = p.y
    }

    @JvmName("scaleFn")
    fun getScale(): Float = scale

    @JvmName("scaleSetFn")
    fun setScale(value: Float) {
        scale = value
    }

    @JvmName("directionFn")
    fun getDirection(): Int = direction

    @JvmName("directionSetFn")
    fun setDirection(value: Int) {
        direction = value
    }

    fun requireParent(): Container = checkNotNull(parent) { "$name has no parent" }

    /** The actor has left the scene. */
    fun exited() {
        onExit.dispatch(Actor2dEvent(this))
    }
}
