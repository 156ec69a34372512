// Stand-in for the engine's landscape view: camera, renderer and the view-side models of one landscape.
package landscape

import geom.Point
import geom.Vector3
import rs.core.thread.Threads
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/** Callers use both the property and the get/set form, so both are declared (the funs under other JVM names). */
class LandscapeView(private val landscape: LandscapeModel) {
    val context: LandscapeContext
        get() = landscape.context
    val model get() = context.model
    val renderer = Renderer()
    val stage = Stage(renderer)
    val camera = Camera(renderer)
    /** Density-independent pixel scale of the screen. */
    var dpScale = 1f
    val loop get() = Threads.main
    val sky = Sky(this)
    val light = Light()
    val groundTint = GroundTint()

    @JvmName("contextFn")
    fun getContext(): LandscapeContext = context

    @JvmName("cameraFn")
    fun getCamera(): Camera = camera

    @JvmName("rendererFn")
    fun getRenderer(): Renderer = renderer

    @JvmName("lightFn")
    fun getLight(): Light = light

    fun getLandscape(): LandscapeModel = landscape

    fun getScene(): Scene = Scene(camera)

    fun getPerspective(): Camera = camera

    fun getWidth(): Float = renderer.width

    fun getPixelRatio(): Float = dpScale

    class Renderer(var width: Float = 1280f, var height: Float = 720f) {
        val threadController get() = Threads.main

        @JvmName("widthFn")
        fun getWidth(): Float = width
    }

    class Stage(val renderer: Renderer) {
        /** Where the stage's own origin lies in screen pixels. */
        class Config(var origin: Point = Point(0f, 0f))

        private val config = Config()

        fun config(): Config = config

        fun globalToLocal(p: Point): Point = Point(p.x - config.origin.x, p.y - config.origin.y)
    }

    class Scene(private val camera: Camera) {
        fun getProjection(): Camera = camera
    }

    /**
     * Pinhole camera: the world origin is seen at [focusPoint] (the horizon line, screen centre x),
     * the eye [eyeHeight] cm above the ground. World z is depth in cm, y points up.
     */
    class Camera(private val renderer: Renderer) {
        var fieldOfView = 60f
        var eyeHeight = 170f
        var focusPoint = Point(renderer.width / 2f, renderer.height * 0.4f)
        var isValid = true
            private set
        val width get() = renderer.width
        val height get() = renderer.height

        /** Pixels per world unit at depth 1. */
        val focalLength get() = renderer.width / 2f / kotlin.math.tan(Math.toRadians(fieldOfView / 2.0)).toFloat()

        fun project(v: Vector3): Point {
            val z = v.values[2]
            return Point(focusPoint.x + v.values[0] * focalLength / z, focusPoint.y + (eyeHeight - v.values[1]) * focalLength / z)
        }

        /** Depth of the ground point seen at screen y. */
        fun getDepthAt(y: Float): Float = eyeHeight * focalLength / (y - focusPoint.y)

        fun unprojectX(x: Float, depth: Float): Float = (x - focusPoint.x) * depth / focalLength

        fun unprojectY(y: Float, depth: Float): Float = eyeHeight - (y - focusPoint.y) * depth / focalLength

        /** Screen pixels per world unit at depth z. */
        fun scaleAt(z: Float): Float = focalLength / z

        fun invalidate() {
            isValid = false
        }

        fun validate() {
            isValid = true
        }
    }

    /** Sky of the view; tells listeners when the wind or the weather changed. */
    class Sky(view: LandscapeView) {
        val onChange = Signal<DeltaEvent?>()
        /** Height of the sky band in pixels. */
        var height = 0f
            private set

        fun setHeight(value: Float) {
            height = value
        }

        init {
            view.context.onChange.add { e ->
                val delta = e?.delta as? LandscapeContextDelta
                if (delta == null || delta.all || delta.wind || delta.weather) onChange.dispatch(e)
            }
        }
    }

    /** Light of the scene, applied to colour transforms by distance. */
    class Light {
        var level = 1f

        /** Scales the colour multipliers of an 8-float transform by the light level. */
        fun applyLight(transform: FloatArray, distanceMeters: Float, key: String) {
            for (i in 0..2) transform[i] *= level
        }
    }

    /** Tint of the ground, applied to objects standing on it. */
    class GroundTint {
        var tint = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

        fun applyGround(transform: FloatArray, distanceMeters: Float, key: String) {
            for (i in 0..2) transform[i] *= tint[i]
        }
    }
}
