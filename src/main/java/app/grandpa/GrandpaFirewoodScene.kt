package app.grandpa

import app.state.FinishState
import mood.Mood
import spine.SpineActor

/**
 * Flag 1 is set on every new instance, before doInit or doStart run.
 */
class GrandpaFirewoodScene(mood: Mood): GrandpaBase("grandpa_testbed") {
    private var stage = 1
    private var firewood: SpineActor? = null

    init {
        setFlags(1)
        setDebugMode(true)
    }


    /**
     * Once the queue runs dry (he is back in the house) the scene ends.
     */
    override fun onQueueEmpty() {
        enqueue(FinishState())
    }

    override fun doInit() {
        super.doInit()

        val actor = SpineActor(getLandscapeView())
        actor.setVisible(false)
        actor.setName("firewood")
        actor.setSkeletonDir("grandpa")
        actor.setAtlasDir("grandpa")
        actor.setSkeletonFiles(arrayOf("firewood.skel"))
        actor.setAnimationName("animation")
        actor.setScale(1f)
        firewood = actor

        // Attach the firewood once it is loaded, unless the world is already disposed
        actor.load { _: SpineActor ->
            if (!getWorldContext().isDisposed) {
                val parent = getWorldContext().getContainer()
                parent.addChild(actor)
            }
        }
    }

    override fun doFinish() {
        super.doFinish()
        // The firewood added to the world container in doInit goes with the scene.
        firewood?.dispose()
    }

    fun restartScene() {
        // Exits home with type 2 and queues the home-enter state straight after it, so each
        // restart goes out and back in.
        exitHome(2)
        enqueue(createHomeEnterState())
    }

    override fun tick(time: Long) {
        super.tick(time)
    }


    override fun doStart() {
        super.doStart()
        // Stops the actor before restarting, so the restart begins from a standing actor.
        stopActor()
        restartScene()
    }

    companion object {

    }
}
