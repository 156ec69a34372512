/*
 * Runs the patty-cake duet between grandpa and grandma. pickStep chooses a clap side and a step
 * spot, and the two ScriptTarget parts read both when constructed: grandpa goes to the step node
 * and grandma goes 83 units to one side, facing the other way. Each thinking call advances the
 * shared phase. The opening half-phase plays the start animation, and later ones play speed-scaled
 * clap commands until beatsPerClap is reached. The game then ends with a confused-and-consolation
 * sequence whose variant depends on isPatient. The per-actor scripts check on start whether both
 * partners still run the game and otherwise walk home.
 */
package app.scene

import animation.AnimationOptions
import spine.SpineActor
import spot.Spot
import kotlin.random.Random
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import tasks.TaskRunner
import choice.TrackSequence
import action.ActionContext
import village.ScriptSpineActor
import village.ScriptTarget
// The part's walk off after the game: home, as the other duets' parts (a bare WalkTarget has no place to walk to).
import village.GoHouseScript
import grandma.Grandma
import grandma.GrandmaActivity
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBase
import app.state.ScriptCommand
import app.state.SetAnimation
import app.state.FinishState
import app.walk.GoTargetActivity
import util.MathUtil
import kotlin.math.floor

class PattyCakeActivity(
    private val grandpa: GrandpaActor,
    private val grandma: Grandma
): VillageActivity(grandpa, grandma) {

    private val activityName = "patty_cake"
    /**
     * Only 1 or 2 are ever assigned; pickStep draws one, and 2 stays if pickStep is never called.
     */
    private var clapSide = 2
    private var stepType: Spot.Type = Spot.Type.ROAD
    /**
     * Drawn once per game from 5 to 19 inclusive; half-phases below it clap, and the first at or
     * above it plays the ending. It also sets how fast computeScale grows.
     */
    private val beatsPerClap = Random.nextInt(5, 20)
    /**
     * True about 70% of the time; chooses the confused and consolation variants and which extra
     * animations each partner plays.
     */
    private val isPatient = Random.nextDouble() < 0.7

    // The forms the arena uses for this interaction.

    val name: String
        get() = getActivityName()

    /**
     * Must run before GrandmaPart and GrandpaPart, because both spots read the clap side and step
     * type in their init blocks.
     */
    fun prepare() = pickStep()

    fun GrandmaPart(): GrandmaPattyCakeSpot = GrandmaPattyCakeSpot()

    fun GrandpaPart(): GrandpaPattyCakeSpot = GrandpaPattyCakeSpot()

    fun getActivityName(): String {
        return activityName
    }

    fun getStepSpot(): Spot {
        return village().spots().spot(stepType)
    }

    inner class GrandmaPattyCakeSpot : ScriptTarget() {
        init {
            // Grandma faces the opposite way from grandpa and stands 83 units to the side given by
            // the clap side's sign.
            direction = MathUtil.flipDirection(getClapSide())
            nodeId = stepNodeId()
            xOffset = MathUtil.directionSign(getClapSide()) * 83f
            // Worked: a step spot at z 40 over a node at z 30 gives an offset of 11, one unit past
            // the spot's depth relative to the node.
            zOffset = getStepSpot().posZ() - village().nav().node(nodeId).position().coordinates[1] + 1
            isPlaced = true
        }

        override fun createAction(spineActor: SpineActor): ActionContext {
            return GrandmaPattyCakeActor(this@PattyCakeActivity)
        }
    }

    inner class GrandpaPattyCakeSpot : ScriptTarget() {
        init {
            nodeId = stepNodeId()
            direction = getClapSide()
            xOffset = 0f
            zOffset = getStepSpot().posZ() - village().nav().node(nodeId).position().coordinates[1] + 1
            isPlaced = true
        }

        override fun createAction(spineActor: SpineActor): ActionContext {
            return GrandpaPattyCakeActor(this@PattyCakeActivity)
        }
    }

    /**
     * Resets grandpa's pseudo depth to NaN, the value the ending sequence also writes, so it is
     * reset even if that sequence never ran.
     */
    override fun onFinish() {
        grandpa.setPseudoZ(Float.NaN)
    }

    override fun thinkingA(actor: ScriptSpineActor) {
        require(actor is GrandpaBase)
        setPhase(phase() + 1)
        if (halfPhase() == 0) {
            // On the opening half-phase grandpa's pseudo depth is set one below the second
            // script's world z, and setPosition is called with grandma and offsets -75 and 0.
            actor.sceneActor().setPseudoZ(secondScript().spineActor.worldZ - 1f)
            actor.playAnimation("patty_cake/start")
            grandpa.setPosition(grandma, -75f, 0f)
        } else if (halfPhase() < beatsPerClap) {
            actor.enqueue(SetAnimation())
            playStartAnimation(actor, "patty_cake/default")
        } else {
            // Ending: after the confused clap grandpa looks at grandma and his pseudo depth moves
            // one above the second script's world z. The impatient variant plays the consolation
            // through GrandpaWinAnimation, whose listener moves it back below at the candy-pass
            // event. The depth is then reset to NaN, the tracks cleared and the phase handed back.
            actor.enqueue(SetAnimation())
            playStartAnimation(actor, confusedAnim())
            actor.queueCallback {
                grandpa.lookAt(grandma)
                actor.sceneActor().setPseudoZ(secondScript().spineActor.worldZ + 1f)
            }
            actor.enqueue(SetAnimation())
            if (!isPatient) {
                actor.enqueue(GrandpaWinAnimation(
                    consolationAnim(),
                ))
            } else {
                actor.playAnimation(consolationAnim())
            }
            actor.queueCallback {
                actor.sceneActor().setPseudoZ(Float.NaN)
            }
            actor.queueCallback {
                actor.spineActor.clearTracks()
                actor.onPhaseReady()
            }
        }
    }

    override fun thinkingB(actor: ScriptSpineActor) {
        require(actor is GrandmaActivity)
        setPhase(phase() + 1)
        if (halfPhase() == 0) {
            actor.playAnimation("patty_cake/start")
        } else if (halfPhase() < beatsPerClap) {
            actor.enqueue(SetAnimation())
            playStartAnimation(actor, "patty_cake/default")
        } else {
            actor.enqueue(SetAnimation())
            playStartAnimation(actor, confusedAnim())
            // Grandma adds a laugh only in the patient variant, before the same consolation
            // animation grandpa uses.
            if (isPatient) actor.playAnimation("patty_cake/laughter")
            actor.enqueue(SetAnimation())
            actor.playAnimation(consolationAnim())
            actor.queueCallback {
                actor.spineActor.clearTracks()
                actor.onPhaseReady()
            }
        }
    }

    private fun playStartAnimation(actor: ScriptSpineActor, animName: String) {
        actor.enqueue(ClapAnimation(animName))
    }

    private fun confusedAnim(): String {
        return if (isPatient) "patty_cake/confused" else "patty_cake/confused2"
    }

    private fun consolationAnim(): String {
        return if (isPatient) "patty_cake/consolation" else "patty_cake/consolation2"
    }

    fun getGrandma(): Grandma {
        return grandma
    }

    fun getGrandpa(): GrandpaActor {
        return grandpa
    }

    fun getClapSide(): Int {
        return clapSide
    }

    fun isPatient(): Boolean {
        return isPatient
    }

    private fun stepNodeId(): Int {
        return when(stepType) {
            // A TREE step uses node 51; ROAD and every other type use node 0.
            Spot.Type.TREE -> 51
            else -> 0
        }
    }

    fun pickStep() {
        clapSide = if (Random.nextBoolean()) 1 else 2
        // Weighted draw between ROAD and TREE with weights 0.5 and 0.4.
        stepType = TrackSequence(arrayOf(
            Pair(0.5f, Spot.Type.ROAD),
            Pair(0.4f, Spot.Type.TREE)
        )).pick()
    }

    // Clapping speeds up as the game goes on
    private fun computeScale(): Float {
        // With beatsPerClap 10 and phase 7, round = 3 and the scale is (0.3 + 1) * 1.5 = 1.95. Phase 0
        // gives 1.5.
        val round = floor(phase() / 2f)
        // The scale grows linearly with the round, reaching 3.0 when round equals beatsPerClap.
        return (round / beatsPerClap + 1) * 1.5f
    }

    private inner class ClapAnimation(private val animName: String): ScriptCommand() {
        override fun getAnimationName(): String {
            return "clap"
        }

        override fun onProgress(progress: Float) {
            updateProgress(0, progress)
        }

        override fun start() {
            // Plays the given animation once on track 0 at the clap speed current at start time;
            // if set returns no entry, no sound listener is attached.
            val trackEntry = actor().trackQueue.set(0, AnimationOptions(
                animName,
                false,
                timeScale = computeScale()
            ))
            trackEntry?.setListener(::handleClap)
        }

        private fun handleClap(
            state: SpineAnimationState,
            track: Int,
            entry: SpineTrackEntry,
            event: String
        ) {
            // Only events reported for track 5 make sounds. i runs from 1 to 9, so "clap" plays
            // one of clap1 to clap9 and "clap_double" one of clapd1 to clapd9; other events are
            // ignored.
            if (track == 5) {
                val i = Random.nextInt(1, 10)
                val key = when (event) {
                    "clap" -> "clap$i"
                    "clap_double" -> "clapd$i"
                    else -> null
                }
                if (key != null) actor().soundPlayer.play(key)
            }
        }
    }

    private inner class GrandpaWinAnimation(private val animName: String): ScriptCommand() {
        override fun getAnimationName(): String {
            return "grandpaWin"
        }

        override fun onProgress(progress: Float) {
            updateProgress(0, progress)
        }

        override fun start() {
            actor().trackQueue.set(0, AnimationOptions(
                animName,
                false
            ))?.setListener(::handleWinEvent)
        }

        private fun handleWinEvent(
            state: SpineAnimationState,
            track: Int,
            entry: SpineTrackEntry,
            event: String
        ) {
            // At the candy-pass event grandpa's pseudo depth goes back to one below the second
            // script's world z.
            if (track == 5 && event == "after_candy_pass") {
                actor().sceneActor().setPseudoZ(this@PattyCakeActivity.secondScript().spineActor.worldZ - 1f)
            }
        }

    }

}

class GrandmaPattyCakeActor(private val activity: PattyCakeActivity): GrandmaActivity("grandma-patty-cake") {

    private val isPatient: Boolean
        get() = activity.isPatient()

    override fun onStart() {
        // Both partners still in the game: grandma idles only if grandpa's current activity is the
        // game. Otherwise the patient variant first dances, then she walks home and the script
        // finishes.
        if (character.isRunning(activity.getActivityName()) && activity.getGrandpa().isRunning(activity.getActivityName())) {
            if (activity.getGrandpa().currentActivity() == activity.getActivityName()) {
                playAnimation("idle/0")
            }
        } else {
            if (isPatient) {
                playAnimation("dance/happy/start")
                playAnimation("dance/happy/default")
                playAnimation("dance/happy/end")
            }
            val walk = GoHouseScript()
            // GoTargetActivity copies isPlaced from the target onto its spawn action.
            walk.isPlaced = true
            startAction(GoTargetActivity(walk))
            enqueue(FinishState())
        }
    }

    override fun onUpdate() {
        character.stop()
    }

    /** Arrived at the place: no longer on the way (the partner's join check). */
    override fun setup() = getSpineActor().arrive()

    /** Until the game takes the actor, and again after it, the check runs whenever the queue is empty. */
    override fun onQueueEmpty() = recheck { onStart() }

    /**
     * Refuses any animation starting with patty_cake, dance or idle, and leaves every other name
     * to the base rule.
     */
    override fun canPlay(baseAnim: String): Boolean {
        if (baseAnim.startsWith("patty_cake")
            || baseAnim.startsWith("dance")
            || baseAnim.startsWith("idle")) {
            return false
        }
        return super.canPlay(baseAnim)
    }

}

class GrandpaPattyCakeActor(private val activity: PattyCakeActivity): GrandpaBase("grandpa-patty-cake") {

    private val isNotPatient: Boolean
        get() = !activity.isPatient()

    override fun onStart() {
        // If grandma's current activity is the game, grandpa scratches his head. If she runs it
        // but not as her current activity, a callback resumes the activity. If either has left it,
        // an impatient grandpa plays a random head animation and walks home.
        if (character.isRunning(activity.getActivityName()) && activity.getGrandma().isRunning(activity.getActivityName())) {
            if (activity.getGrandma().currentActivity() == activity.getActivityName()) {
                playAnimation("mini_scene/scratch_head")
            } else {
                queueCallback(::handleDone)
            }
        } else {
            if (isNotPatient) {
                playAnimation(TaskRunner.pick(GrandpaActor.headAnimations))
            }
            val walk = GoHouseScript()
            walk.isPlaced = true
            startAction(GoTargetActivity(walk))
            enqueue(FinishState())
        }
    }

    private fun handleDone(script: ActionContext) {
        resumeActivity(activity)
    }

    override fun onUpdate() {
        character.stop()
    }

    /** Arrived at the place: no longer on the way (the partner's join check). */
    override fun setup() = getSpineActor().arrive()

    /** Until the game takes the actor, and again after it, the check runs whenever the queue is empty. */
    override fun onQueueEmpty() = recheck { onStart() }

    /**
     * Only patty_cake animations are refused here, while grandma's script also refuses dance and
     * idle.
     */
    override fun canPlay(baseAnim: String): Boolean {
        if (baseAnim.startsWith("patty_cake")) {
            return false
        }
        return super.canPlay(baseAnim)
    }

}
