/*
 * Runs a play scene between grandma and the pet cat at the tree spot. TreeCatActor places the cat
 * at the tree, and GrandmaActorSetup places grandma beside it. Each builds a start state that
 * checks both actors hold the activity under animKey, then meets the other side: the cat
 * dispatches its ready signal, and grandma either joins the waiting cat or waits for that signal
 * before she calls startActivity. After that, thinkingA steers grandma and thinkingB steers the
 * cat. Both read the flags that onNewRound sets, so each round they pick the same branch under
 * their own animation base.
 */
package app.scene

import app.walk.SceneHelper
import spine.SpineActor
import spot.SpotType
import village.SpineActorTarget
import village.ScriptSpineActor
import village.ScriptTarget
import village.WalkTarget
import village.animal.script.PoseType
import village.animal.script.TargetScriptAnimal
import app.behavior.pets.PetCat
import app.behavior.pets.CatScript
import kotlin.random.Random
import app.behavior.explore.ExploreBehavior
import util.MathUtil
import command.ScriptCommandWrapper
import app.state.GoneState
import app.state.ScriptCommand
import grandma.Grandma
import grandma.GrandmaActivity
import action.ActionContext

class CatPlayGrandmaScript(grandma: Grandma, cat: PetCat) : VillageActivity(grandma, cat) {
    private val grandma: Grandma = grandma
    private val cat: PetCat = cat

    /**
     * Rerolled by onNewRound in any round where caught was not set.
     */
    private var shouldFall: Boolean = false
    /**
     * Sticky: nothing here clears it, and it outranks both the end and fall branches.
     */
    private var caught: Boolean = false
    private val animKey: String = "cat_play_grandma"

    companion object {
        private val bodyIndex = 0
    }

    /**
     * Drawn once per scene, from 4 to 9 inclusive, and read by both sides, so they reach the end
     * branch in the same round.
     */
    private val maxSteps = Random.nextInt(4, 10)

    // Grandma's side ends a moment before the cat's: the play ends when both have played their end.
    init { setAutoAdvance(false) }

    /**
     * The X of location bodyIndex, less 100. A location at x=500 puts the cat at 400.
     */
    private val startX: Float
        get() {
            val locations = getLandscape().getLocations()
            val point = locations.getLocation(bodyIndex).getPoint()
            val grandmaPos = point.getCoords()
            return grandmaPos[0] - 100f
        }

    private val treeKind: SpotType
        get() = getLandscape().getSpots().findSpot(SpotType.BenchSpot.TREE)

    /**
     * Each actor's base names its partner. getValue throws for any name other than "grandma" or
     * "cat". Grandma in round 0 plays "cat/play/start".
     */
    private fun buildAnimBase(actor: SpineActor): String {
        val specific = mapOf(
            "grandma" to "cat/play",
            "cat" to "grandma/play"
        )
        return specific.getValue(
            actor.requireName()
        )
    }

    // The forms the arena and Grandma use for this interaction.

    val name: String
        get() = getAnimKey()

    val sceneId: String
        get() = getAnimKey()

    fun CatPart(): TreeCatActor = TreeCatActor()

    fun GrandmaPart(): GrandmaActorSetup = GrandmaActorSetup()

    fun getAnimKey(): String = animKey

    /** Tree spot target for the cat. */
    inner class TreeCatActor : TargetScriptAnimal(SpotType.BenchSpot.TREE) {

        init {
            setX(startX)
            // Takes Z from the spot that matches this target's spot type, so the cat stands level
            // with the tree.
            setZ(getLandscape().getSpots().findSpot(getSpotType()).getZ())
            setDirectionValue(2)
            setPlaced(true)
            setEnabled(true)
        }

        override fun createAction(spineActor: SpineActor): CatScript = TreeCatPlayState()

        inner class TreeCatPlayState : CatScript() {
            override fun onStart() {
                // Both actors must hold the activity, or the cat's state cancels.
                if (this@CatPlayGrandmaScript.grandma.hasActivity(this@CatPlayGrandmaScript.animKey) &&
                    getCat().hasActivity(this@CatPlayGrandmaScript.animKey)) {
                    // Grandma already started the scene and waits on this signal, so dispatching
                    // it and returning is the whole start. Otherwise the cat explores until
                    // grandma arrives.
                    if (this@CatPlayGrandmaScript.grandma.getStartedActivity() == this@CatPlayGrandmaScript.animKey) {
                        // The cat is at the tree: grandma, waiting for its ready signal, starts the play.
                        getCat().getReadySignal().dispatch(getCat())
                        return
                    }
                    setBehavior(ExploreBehavior())
                } else {
                    cancel()
                }
            }

            override fun onInit() { getCat().attachScript() }
            override fun onUpdate() { getCat().detachScript() }
        }
    }

    /** Target for grandma beside the tree. */
    inner class GrandmaActorSetup : ScriptTarget() {

        init {
            setNodeId(bodyIndex)
            setXOffset(0f)
            val locations = getLandscape().getLocations()
            val point = locations.getLocation(bodyIndex).getPoint()
            val posY = point.getCoords()[1]
            // Offset from the location's Y to one past the tree's Z. With tree z=300 and y=250,
            // the offset is 51.
            setZOffset(treeKind.getZ() - posY + 1f)
            setDirectionValue(1)
            setPlaced(true)
        }

        override fun createAction(spineActor: SpineActor): ActionContext = GoCatPlayState(this@CatPlayGrandmaScript)

        inner class GoCatPlayState(private val owner: CatPlayGrandmaScript) : GrandmaActivity("goCatPlay") {
            override fun onStart() {
                if (getGrandma().hasActivity(owner.animKey) && owner.cat.hasActivity(owner.animKey)) {
                    // The cat is already waiting, so a JoinStep is queued as a command to start
                    // the scene at once.
                    if (this@CatPlayGrandmaScript.cat.getWaitingActivity() == owner.animKey) {
                        addCommand(ScriptCommandWrapper(getTarget()))
                        delay(100L)
                        return
                    }
                    // The cat has not arrived yet. Grandma waits on its ready signal, and the end
                    // callback starts the scene once the wait is over.
                    runScript(ActionContext.WaitSignal(
                        owner.cat.getReadySignal()
                    ))
                    addEndCallback { this.signalCatPlay() }
                    return
                }
                // Runs only when either actor lacks the activity: grandma idles, walks to a walk
                // target and leaves.
                addAnimation("idle/45")
                val walk = WalkTarget()
                walk.setPlaced(true)
                runScript(SceneHelper(walk))
                addCommand(GoneState())
            }

            private fun signalCatPlay() { startActivity(owner) }

            /** The step that joins grandma to the duet with the cat, which is already waiting. */
            fun getTarget(): ActionContext = JoinStep()

            inner class JoinStep : ActionContext() {
                // Starts the scene, then finishes at once so grandma's queue moves on.
                override fun doStart() {
                    super.doStart()
                    signalCatPlay()
                    finish()
                }
            }
            override fun onUpdate() { getGrandma().detachScript() }
            // Rejects every base animation.
            override fun acceptsBaseAnim(baseAnim: String): Boolean = false
        }
    }
    private fun onEndCallback(s: ScriptSpineActor) {
        s.spineActor.resetState()
        s.complete()
    }

    /**
     * Turns the cat around and sets it 150 from startX along its new facing. With startX 400 and a
     * direction sign of -1, it lands at 250. Then a run script is started that targets the cat
     * itself.
     */
    private fun launchCatRun(owner: CatPlayGrandmaScript, s: ScriptSpineActor) {
        owner.cat.getItemSlots()[0] = ""
        owner.cat.setDirection(MathUtil.flipDirection(owner.cat.getDirection()))
        owner.cat.setPose(PoseType.STAND)
        owner.cat.setWorldX(owner.startX + MathUtil.directionSign(owner.cat.getDirection()) * 150f)
        owner.cat.getSkeleton().setAttachment("mouth_slot", "knite_1")
        val actor = TargetScriptAnimal(SpineActorTarget(owner.cat))
        actor.setMoveAnimation("run")
        s.startScript(actor)
    }

    override fun thinkingA(s: ScriptSpineActor) {
        // Throws IllegalArgumentException unless the script is grandma's activity.
        require(s is GrandmaActivity)
        val abase = buildAnimBase(s.spineActor)
        setStepCount(getStepCount() + 1)
        // Round 0 only plays the opening. From then on, the checks run in order: catch, end, fall,
        // default.
        if (getRound() == 0) {
            s.startAnimation("$abase/start")
            return
        }
        if (caught) {
            s.addCommand(ScriptCommand())
            s.addAnimation("$abase/catch")
            registerEndCallback(s)
            return
        }
        if (getRound() >= maxSteps) {
            s.addCommand(ScriptCommand())
            s.addAnimation("$abase/end")
            registerEndCallback(s)
            return
        }
        if (shouldFall) {
            s.addCommand(ScriptCommand())
            // Grandma picks between two falls at even odds, while the cat always plays "fall".
            // Neither registers an end callback, so the play goes on.
            val choice = if (Random.nextFloat() < 0.5f) "fall" else "fall_laugh"
            s.addAnimation("$abase/$choice")
            return
        }
        s.addCommand(ScriptCommand())
        s.addAnimation("$abase/default")
    }

    private fun registerEndCallback(s: ScriptSpineActor) {
        s.addEndCallback { onEndCallback(s) }
    }

    override fun onNewRound() {
        val r = Random
        // Each round has a 10% chance to catch. Otherwise there is a 20% chance to fall, so 18% of
        // all rounds fall.
        if (r.nextFloat() < 0.1f) caught = true
        else shouldFall = r.nextFloat() < 0.2f
    }

    override fun onFinish() {
        // Clears the mouth attachment that launchCatRun set.
        cat.getSkeleton().setAttachment("mouth_slot", "")
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is CatScript)
        val abase = buildAnimBase(s.spineActor)
        setStepCount(getStepCount() + 1)
        if (getRound() == 0) {
            s.requestPose(PoseType.STAND)
            s.startAnimation("$abase/start")
            return
        }
        if (caught) {
            s.addCommand(ScriptCommand())
            s.addAnimation("$abase/catch")
            // The run callback is added before the reset-and-complete callback, and GoneState is
            // queued after the catch animation.
            s.addEndCallback { launchCatRun(this, s) }
            s.addCommand(GoneState())
            registerEndCallback(s)
            return
        }
        if (getRound() >= maxSteps) {
            s.addCommand(ScriptCommand())
            s.addAnimation("$abase/end")
            registerEndCallback(s)
            return
        }
        if (shouldFall) {
            s.addCommand(ScriptCommand())
            s.addAnimation("$abase/fall")
            return
        }
        s.addCommand(ScriptCommand())
        s.addAnimation("$abase/default")
    }
}
