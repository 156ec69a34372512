/*
 * Runs the pig sledding scene: grandpa follows a fixed node path with the sled walk animation
 * while a sled skeleton rides in the pig slot. onCreate defers sled setup until the context
 * container exists. onInit builds the path, picks one of two start sides at random and queues a
 * matching spawn. buildQueue queues only FinishState, and onDispose removes the pig slot skeleton
 * after the base cleanup.
 */
package app.grandpa

import app.color.colorTransformOf
import geom.Point
import spine.SpineActor
import app.state.FinishState
import app.state.SpawnAction
import kotlin.random.Random

/**
 * Scene: Pig sledding.
 */
class SleddingScene : GrandpaBase("grandpa_pig_sledding") {
    companion object {
        private const val ANIM_WALK = "sled/walk"
    }

    override fun getWalkAnim(deltaTime: Float, wait: Boolean): String = ANIM_WALK

    private fun getSled() = context().container().spine()

    /** Adds the loaded sled to the scene: idles three times, waves, then idles in a loop. */
    private fun setupSled(container: SpineActor) {
        // Setup is skipped if the context was disposed before the container finished loading.
        if (this.context().isDisposed) return
        context().root().addChild(container)
        getSled().setPlaying(true)
        for (i in 0..2) {
            // i > 0 is false only for the first idle, so only the later calls pass true.
            getSled().setAnimation(0, "sled/idle", false, i > 0)
        }
        getSled().setAnimation(0, "sled/wave", false, true)
        getSled().setAnimation(0, "sled/idle", true, true)
    }

    override fun onCreate() {
        super.onCreate()
        val container = context().container()
        // setupSled runs from the container's create callback, not here.
        container.setOnCreate { _ -> setupSled(container) }
    }

    override fun onDispose() {
        super.onDispose()
        skeletons().removeSkeletonFromSlot("pig")
    }

    override fun onInit() {
        // The path visits nodes 24, 5, 0, 23, 1, 21, 22 in this order; sledFrames holds its first
        // and last nodes.
        setPath(context().paths().createPath(listOf(24, 5, 0, 23, 1, 21, 22)))
        // Time lookups on the scene spine go through resolveSledValue.
        sceneSpine().setTimeResolver { name, time -> resolveSledValue(name, time) }
        startWalk()
        // Two start branches exist; any other value throws.
        when (val startType = rng().nextInt(2)) {
            0 -> {
                val globalStart = Point(0.0f, 0.0f)
                // Settle the actor onto the path at the start edge
                for (i in 0..4) {
                    // Runs five passes; each one snaps worldZ to the nearest path point and sets
                    // screenX to the global start mapped into the stage view.
                    val pos = Point(mainActor().worldX, mainActor().worldZ)
                    val nearest = this.pathway().nearestPoint(pos)
                    val z = nearest.toArray()[1]
                    mainActor().worldZ = z
                    val screenX = stageView().globalToLocal(globalStart).toArray()[0]
                    mainActor().screenX = screenX
                }
                // Branch 0 starts from global x 0, shifts 35 units left and spawns at the last
                // node, 22, with offset (100, 0). Branch 1 mirrors this from the origin x,
                // shifting +35 and spawning at the first node, 24, with offset (-100, 0).
                val actor1 = mainActor()
                actor1.worldX = actor1.worldX - 35.0f
                setStartType(2)
                addAction(
                    SpawnAction(
                        sledFrames.last(),
                        Point(100, 0), true
                    )
                )
            }

            1 -> {
                val globalStart = Point(stage().config().origin.x(), 0.0f)
                // Settle the actor onto the path at the start edge
                for (i in 0..4) {
                    val pos = Point(mainActor().worldX, mainActor().worldZ)
                    val nearest = this.pathway().nearestPoint(pos)
                    val z = nearest.toArray()[1]
                    mainActor().worldZ = z
                    val screenX = stageView().globalToLocal(globalStart).toArray()[0]
                    mainActor().screenX = screenX
                }
                val actor1 = mainActor()
                actor1.worldX = actor1.worldX + 35.0f
                setStartType(1)
                addAction(SpawnAction(sledFrames.first(), Point(-100, 0), true))
            }

            else -> throw Exception("Unknown start type: $startType")
        }
        // Random.nextFloat gives even odds of a mirrored sled (scaleX -1) or a normal one.
        val scaleX = if (Random.nextFloat() < 0.5f) 1.0f else -1.0f
        skeletons().attachSkeletonToSlot(
            "sled", "sled", 1.0f, scaleX, 0.0f, 0.0f, 0.0f, -5.0f, 0.0f, 0.0f,
            false, "pig"
        )
        mainSpine().setSlotColorTransform("wite", colorTransformOf(1.0f))
        mainSpine().setUseCulling(false)
    }

    override fun buildQueue() {
        addAction(FinishState())
    }

    /**
     * Property initializers run at construction, so these arrays are set before onInit reads them.
     */
    private val sledFrames = arrayOf(24, 22)
    private val sledAnims = arrayOf(ANIM_WALK)

    /** Time for the sled walk track; NaN for any other track. */
    private fun resolveSledValue(name: String, time: Float): Float {
        // Only the sled walk track gets the scene spine's full duration, whatever time is passed;
        // for example, "sled/walk" at 0.2 returns getDuration().
        if (name == sledAnims[0]) {
            return sceneSpine().getDuration()
        }
        return Float.NaN
    }
}
