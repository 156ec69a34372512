// Stand-in for the engine's arena: the content layer a game mode adds to a landscape, with its life cycle hooks.
package arena

import landscape.LandscapeView
import rs.core.thread.Threads
import navigation.NavGraph
import landscape.LandscapeModel
import rs.core.severe
import rs.core.task.Task
import rs.lib.mp.gl.actor.ActorContainer
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/**
 * Life cycle, driven by the host: [init] (with the landscape), [attach] (content, preload, then doAfterAttach once the preload
 * task has finished), [play], [tick] each frame, [detach], [dispose].
 */
abstract class Arena {
    private var attachedLandscape: LandscapeModel? = null
    /** A subclass may narrow the type: `override val landscape: X get() = super.landscape as X`. */
    open val landscape: LandscapeModel
        get() = checkNotNull(attachedLandscape) { "arena is not attached to a landscape" }
    val landscapeView: LandscapeView
        get() = landscape.view
    val stage get() = landscapeView.stage
    val renderer get() = landscapeView.renderer
    @get:JvmName("containerObject")
    lateinit var container: ActorContainer
        private set
    val engine = EngineInfo("village")
    var debugName = ""
    var isAttached = false
        private set
    var isDisposed = false
        private set
    var isReady = false
        private set
    private var paused = true
    private val onInfoChange: (LandscapeInfoDelta) -> Unit = { doLandscapeInfoChange(it) }

    abstract val spotTracker: Any
    abstract val spotGraph: NavGraph

    fun getContainer(): ActorContainer = container

    fun isPaused(): Boolean = paused

    fun setReady(value: Boolean) {
        isReady = value
    }

    /** The engine creates the arena for its landscape, so the landscape is known from init on. */
    fun init(landscape: LandscapeModel) {
        attachedLandscape = landscape
        doInit()
    }

    fun attach(landscape: LandscapeModel) {
        attachedLandscape = landscape
        container = doCreateContent() as ActorContainer
        val preload = doCreatePreloadTask()
        preload.onFinishSignal.add { finishAttach(preload) }
        preload.start()
        if (preload.isFinished) finishAttach(preload)
    }

    private fun finishAttach(preload: Task) {
        if (isAttached || isDisposed) return
        if (!preload.isSuccess) {
            severe("[" + engine.name + "] arena preload failed, not attached")
            return
        }
        isAttached = true
        landscape.info.onChange.add(onInfoChange)
        doAfterAttach()
    }

    fun detach() {
        if (!isAttached) return
        doDetach()
        landscape.info.onChange.remove(onInfoChange)
        isAttached = false
    }

    fun play(isPlay: Boolean) {
        paused = !isPlay
        doPlay(isPlay)
    }

    fun specialEvent(name: String?): Boolean = doSpecialEvent(name)

    /** One frame: runs due main-loop jobs, then (unless paused) the arena's own frame work and its content. */
    fun tick(deltaMs: Long) {
        Threads.main.advance(deltaMs)
        if (!isAttached || paused) return
        doTick(deltaMs)
        container.tick(deltaMs)
    }

    fun dispose() {
        detach()
        doDispose()
    }

    protected open fun doInit() {}

    protected open fun doCreateContent(): DisplayObject = ActorContainer()

    protected open fun doCreatePreloadTask(): Task = object : Task() {
        override fun doStart() = done(true)
    }

    protected open fun doAfterAttach() {}

    protected open fun doPlay(isPlay: Boolean) {}

    protected open fun doTick(deltaMs: Long) {}

    protected open fun doDetach() {}

    protected open fun doDispose() {
        isDisposed = true
    }

    protected open fun doLandscapeInfoChange(delta: LandscapeInfoDelta) {}

    protected open fun doSpecialEvent(name: String?): Boolean = false

    class EngineInfo(val name: String)
}
