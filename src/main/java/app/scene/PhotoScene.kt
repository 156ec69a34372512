/*
 * Stages a photo session between grandpa as actor A and grandma as actor B. randomize, reached
 * through prepare, picks the side and the spot. It must run before GrandmaPart and GrandpaPart,
 * because the actors read shotSide and spotNodeId when they are built. The thinking methods take
 * turns on odd and even phase values. halfPhase 0 opens the session, and later turns play the
 * shoot and pose animations chosen in onPhaseReady. From maxShots on, grandpa ends the photo while
 * grandma dances, and then each script is reset and its AI released.
 */
package app.scene

import action.ActionContext
import app.grandpa.Grandpa
import app.grandpa.GrandpaBase
import app.state.GoneState
import app.state.SetAnimation
import app.walk.GoTargetActivity
import choice.TrackSequence
import choice.pickRandom
import grandma.Grandma
import grandma.GrandmaActivity
import kotlin.random.Random
import names.AnimationNames
import spine.SpineActor
import spot.SpotType
import util.MathUtil
import village.GoHouseScript
import village.ScriptSpineActor
import village.ScriptTarget

class PhotoScene(
    val grandpa: Grandpa,
    val grandma: Grandma
) : VillageActivity(grandpa, grandma) {

    val tag: String = "photo"
    /**
     * randomize sets this to 1 or 2. Grandpa's direction is this value, grandma's its opposite,
     * and her x offset from the node is 200 times its sign.
     */
    var shotSide: Int = 2
        private set

    private var location = SpotType.BenchSpot.ROAD
    /**
     * Picked once per scene; the upper bound is exclusive, so there are 5 to 9 shots.
     */
    private val maxShots = Random.nextInt(5, 10)
    private var fatality = false
    /**
     * Set only in onPhaseReady, which has to run before any turn with halfPhase above 0 and below
     * maxShots reads these names.
     */
    private lateinit var animNameShoot: String
    private lateinit var animNamePose: String

    companion object {
        private val shootAnims = AnimationNames.sequence("photo/pose_", 6, 1)
        private val poseAnims = AnimationNames.sequence("photo/pose_", 6, 1)
    }

    /**
     * TREE maps to node 51; ROAD and any other spot use node 0.
     */
    private val spotNodeId: Int
        get() = when (location) {
            SpotType.BenchSpot.TREE -> 51
            else -> 0
        }

    override fun onFinish() {}

    /**
     * Queues the end animation, then resets the actor and releases the AI; ctx is not read.
     */
    private fun endPhoto(script: ScriptSpineActor, ctx: ActionContext) {
        script.playTrackAnimations("photo/end")
        script.spineActor.reset()
        script.extractAI()
    }

    private fun finishDance(script: ScriptSpineActor, ctx: ActionContext) {
        script.spineActor.reset()
        script.extractAI()
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaBase)
        if (phase % 2 == 0) return
        phase++
        if (halfPhase == 0) {
            s.enqueue(SetAnimation())
            s.playTrackAnimations("photo/start")
            return
        }
        // From maxShots on, the end is queued as a callback; e.g. with maxShots 6, halfPhase 6
        // ends grandpa's part.
        if (halfPhase >= maxShots) {
            s.queueCallback(fun(ctx: ActionContext) = endPhoto(s, ctx))
        } else {
            s.enqueue(SetAnimation())
            s.playTrackAnimations(animNameShoot)
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is GrandmaActivity)
        if (phase % 2 != 0) return
        phase++
        if (halfPhase == 0) {
            s.enqueue(SetAnimation())
            return
        }
        // At the same threshold she dances start, default and end, and finishDance then resets her
        // script.
        if (halfPhase >= maxShots) {
            s.enqueue(SetAnimation())
            s.playTrackAnimations("dance/happy/start")
            s.playTrackAnimations("dance/happy/default")
            s.playTrackAnimations("dance/happy/end")
            s.queueCallback(fun(ctx: ActionContext) = finishDance(s, ctx))
        } else {
            s.enqueue(SetAnimation())
            s.playTrackAnimations(animNamePose)
        }
    }

    fun randomize() {
        // The weights 0.5 and 0.4 go to TrackSequence for ROAD and TREE.
        shotSide = if (Random.nextBoolean()) 1 else 2
        location = TrackSequence(
            Pair(0.5f, SpotType.BenchSpot.ROAD),
            Pair(0.4f, SpotType.BenchSpot.TREE)
        ).pick()
    }

    override fun onPhaseReady() {
        // Fresh shoot and pose picks are made on every phase.
        animNameShoot = shootAnims.pickRandom()
        animNamePose = poseAnims.pickRandom()
        // rare one-time special pose for both
        if (!fatality && Random.nextFloat() < 0.1f) {
            fatality = true
            animNameShoot = "photo/fatality"
            animNamePose = "photo/fatality"
        }
    }

    // The forms the arena uses for this interaction.

    val name: String
        get() = tag

    fun prepare() = randomize()

    fun GrandmaPart(): GrandmaActor = GrandmaActor()

    fun GrandpaPart(): GrandpaActor = GrandpaActor()

    inner class GrandmaActor : ScriptTarget() {

        init {
            // She faces opposite shotSide and sits 200 units off the node on the side of its sign;
            // e.g. shotSide 1 with a positive sign gives xOffset 200.
            direction = MathUtil.opposite(shotSide)
            nodeId = spotNodeId
            xOffset = MathUtil.sign(shotSide) * 200f
            isPlaced = true
        }

        override fun createAction(spineActor: SpineActor): ActionContext =
            object : GrandmaActivity("grandma-photo") {
                override fun onRun() {
                    // If either of them has lost the tag, she walks home and is marked gone. If
                    // grandpa is already in the scene, she idles.
                    if (!actor().isTagged(tag) || !grandpa.isTagged(tag)) {
                        val goHouse = GoHouseScript()
                        goHouse.isPlaced = true
                        runScript(GoTargetActivity(goHouse))
                        enqueue(GoneState())
                    } else if (grandpa.currentTag == tag) {
                        playTrackAnimations("idle/0")
                    }
                }

                override fun onExit() = actor().stop()

                override fun ignoreAnimation(baseAnim: String): Boolean = false
            
                /** Arrived at her place: no longer on the way (the partner's join check). */
                override fun setup() = getSpineActor().arrive()

                /** Until the duet takes her, and again after it, her check runs whenever her queue is empty. */
                override fun onQueueEmpty() = recheck { onRun() }
            }
    }

    inner class GrandpaActor : ScriptTarget() {

        init {
            nodeId = spotNodeId
            direction = shotSide
            isPlaced = true
        }

        override fun createAction(spineActor: SpineActor): ActionContext =
            object : GrandpaBase("grandpa-photo") {
                override fun ignoreAnimation(baseAnim: String): Boolean = false

                override fun onRun() {
                    // With both tagged, grandpa scratches his head while grandma is already in the
                    // scene; otherwise he queues joinScene to hand himself to it. Without both
                    // tags he goes home and is marked gone.
                    if (actor().isTagged(tag) && grandma.isTagged(tag)) {
                        if (grandma.currentTag == tag) {
                            playTrackAnimations("mini_scene/scratch_head")
                        } else {
                            queueCallback(fun(ctx: ActionContext) = joinScene(this@PhotoScene, ctx))
                        }
                    } else {
                        val goHouse = GoHouseScript()
                        goHouse.isPlaced = true
                        runScript(GoTargetActivity(goHouse))
                        enqueue(GoneState())
                    }
                }

                override fun onExit() = grandpaActor().stop()

                private fun joinScene(scene: PhotoScene, ctx: ActionContext) {
                    // Makes this scene the behavior tree of grandpa's script.
                    setBehaviorTree(scene)
                }
            
                override fun setup() = getSpineActor().arrive()

                // Same recheck as grandma's: onRun repeats whenever the queue empties.
                override fun onQueueEmpty() = recheck { onRun() }
            }
    }
}
