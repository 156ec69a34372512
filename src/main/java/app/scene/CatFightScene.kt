/*
 * Stages a fight between two cats as a two-actor village activity. onPhaseReady moves fightPhase
 * from IDLE through START, LOOP and FINAL to END, and picks the outcome animation on the way into
 * FINAL. thinkingA and thinkingB take turns on odd and even values of the shared phase counter.
 * Each turn turns the current fightPhase into queued animations and, at END, into exit runs. The
 * inner WinnerActor and LoserActor are script targets placed around startX; their scripts check
 * both cats' tags and either send a cat away or hand it into this scene.
 */
package app.scene

import action.ActionContext
import app.behavior.explore.ExploreBehavior
import yo.nativeland.village.cat.Cat
import app.behavior.pets.CatScript
import app.state.AnimationCommand
import app.state.GoneState
import app.state.ResetCommand
import choice.TrackSequence
import rs.core.severe
import spine.SpineActor
import spot.SpotType
import util.MathUtil
import village.ScriptSpineActor
import village.ScriptTarget
import village.SpineActorTarget
import village.animal.script.GoTargetScript
import village.animal.script.PoseType

class CatFightScene(
    cat1: Cat,
    cat2: Cat
) : VillageActivity(cat1, cat2) {

    val playerCat: Cat = cat1
    val opponentCat: Cat = cat2

    val tag = "cat_fight"
    val playerPose: SpotType.BenchSpot
        get() = playerCat.pose()

    // direction of the first cat when the fight was set up
    var startDirection: Int = playerCat.direction
        private set

    enum class FightPhase {
        IDLE, START, LOOP, FINAL, END
    }

    private var fightPhase = FightPhase.IDLE
    /**
     * Starts as the orange win and is replaced only by the weighted pick when onPhaseReady leaves
     * LOOP, so FINAL and END always read a picked value.
     */
    private var outcomeAnim: String = "scene/cats_fight/win_orange"

    /**
     * Placed 76 units from startX on the side given by the sign of startDirection, facing the
     * opposite way; e.g. startX 300 with a positive sign gives x 376.
     */
    inner class LoserActor : ScriptTarget(startX + MathUtil.sign(startDirection) * 76f, playerPose) {
        init {
            direction = MathUtil.opposite(startDirection)
            isPlaced = true
            isEnabled = true
        }

        override fun createAction(spineActor: SpineActor): ActionContext =
            object : CatScript() {
                override fun setup() = getSpineActor().arrive()
                override fun onRun() {
                    // Does nothing until both cats carry the scene tag; if the player cat's last
                    // tag is something else, this cat goes back to exploring instead.
                    if (!playerCat.isTagged(tag) || !opponentCat.isTagged(tag)) return
                    if (playerCat.lastTag != tag) {
                        pushBehavior(ExploreBehavior())
                        return
                    }
                    // Otherwise ends the player cat's pending script, but only once that script
                    // reports ready.
                    val pendingScript = playerCat.pendingScript()
                    if (pendingScript != null && pendingScript.isReady) {
                        pendingScript.finish()
                    }
                }

                override fun onExit() {
                    // Leaving this target stops the opponent cat.
                    opponentCat.stop()
                }
            }
    }

    inner class WinnerActor : ScriptTarget(startX, playerPose) {
        init {
            direction = startDirection
            isPlaced = true
            isEnabled = true
        }

        override fun createAction(spineActor: SpineActor): ActionContext =
            object : CatScript() {
                override fun setup() = getSpineActor().arrive()
                override fun onRun() {
                    // If either cat has lost the tag, this cat walks to its owner cat's target and
                    // is marked gone.
                    if (!playerCat.isTagged(tag) || !opponentCat.isTagged(tag)) {
                        runScript(GoTargetScript(SpineActorTarget(ownerCat())))
                        enqueue(GoneState())
                        return
                    }
                    // An opponent already in this scene sends this cat back to exploring.
                    if (opponentCat.currentTag == tag) {
                        pushBehavior(ExploreBehavior())
                        return
                    }
                    val pendingScript = opponentCat.pendingScript()
                    if (pendingScript != null && pendingScript.isReady) {
                        pendingScript.finish()
                    }
                    // Otherwise frees the opponent's ready pending script and sits; the hand-over
                    // to this scene is queued behind the sit.
                    setPose(PoseType.SIT)
                    queueCallback { ctx -> onSitFinished(ctx) }
                }

                private fun onSitFinished(ctx: ActionContext) {
                    // Makes this scene the behavior tree of the sitting cat's script.
                    setBehaviorTree(this@CatFightScene)
                }

                override fun onExit() {
                    playerCat.stop()
                }
            }
    }

    var startX: Float
        private set

    init {
        // Captured once; both actor positions and every END placement are offsets from this x.
        startX = playerCat.worldX
        isFrozen = false
        // The player cat's part ends first; the fight ends when the opponent has left too.
        setAutoAdvance(false)
    }

    override fun onStart() {
        // Stays hidden until thinkingB reaches END, where it is made visible again.
        opponentCat.isVisible = false
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is CatScript)
        // this cat acts on odd phases only
        if (phase % 2 == 0) return

        // Advancing the counter hands the next turn to thinkingB; e.g. phase 3 runs here and
        // becomes 4.
        phase++
        s.let { catScript ->
            when (fightPhase) {
                // IDLE queues nothing but still uses up this cat's turn.
                FightPhase.IDLE -> {}
                FightPhase.START -> catScript.enqueue(AnimationCommand("scene/cats_fight/start"))
                FightPhase.LOOP -> catScript.enqueue(AnimationCommand("scene/cats_fight/loop"))
                FightPhase.FINAL -> catScript.enqueue(AnimationCommand(outcomeAnim))
                FightPhase.END -> {
                    // Orange win: the player cat stays in place, stands idle and its script is
                    // released. A black win or a draw takes the else branch.
                    if (outcomeAnim != "scene/cats_fight/win_black" && outcomeAnim != "scene/cats_fight/win_draw") {
                        playerCat.setPose(PoseType.STAND)
                        playerCat.setAnimation("idle/default")
                        catScript.spineActor.reset()
                        catScript.extractAI()
                        // Back in its part, the winner's part is over: the cat returns to its routine.
                        catScript.enqueue(app.state.FinishState())
                    } else {
                        // The player cat turns around and is put 400 (black) or 172 (draw) units
                        // from startX on its new side; e.g. startX 300 with new sign -1 and a
                        // black win gives -100. It then runs to its own target and is marked gone.
                        val blackWins = outcomeAnim == "scene/cats_fight/win_black"
                        playerCat.direction = MathUtil.opposite(playerCat.direction)
                        val dist = if (blackWins) 400f else 172f
                        playerCat.worldX = startX + MathUtil.sign(playerCat.direction) * dist
                        // Clears the first animation slot before the cat is stood up and sent
                        // running.
                        playerCat.animationSlots[0] = ""
                        playerCat.setPose(PoseType.STAND)

                        val goTarget = GoTargetScript(SpineActorTarget(playerCat))
                        goTarget.setWalkActivity("run")
                        catScript.runScript(goTarget)
                        catScript.enqueue(GoneState())

                        // Queued behind the run and GoneState, so the reset and AI release come
                        // after them.
                        catScript.queueCallback(fun(ctx: ActionContext) = finishWin(catScript, ctx))
                    }
                }
            }
        }
    }

    /**
     * Resets the actor and pulls the AI out of the script; ctx is not read.
     */
    private fun finishWin(script: ScriptSpineActor, ctx: ActionContext) {
        script.spineActor.reset()
        script.extractAI()
    }

    override fun thinkingB(s: ScriptSpineActor) {
        if (s !is CatScript) {
            severe("not ScriptCat, s=$s")
            throw IllegalArgumentException(Unit.toString())
        }

        // the second cat acts on even phases only
        if (phase % 2 != 0) return
        // B's turn; e.g. phase 4 becomes 5. Before END the turn passes without queuing anything.
        phase++

        if (fightPhase != FightPhase.END) return

        opponentCat.let { opp ->
            opp.isVisible = true

            // Black win: the opponent appears 120 units from startX on the side of its own
            // direction and runs off at speed 500.
            if (outcomeAnim == "scene/cats_fight/win_black") {
                opp.animationSlots[0] = ""
                opp.setPose(PoseType.STAND)
                opp.worldX = startX + MathUtil.sign(opp.direction) * 120f
                opp.setSpeed(500f)

                val goTarget = GoTargetScript(SpineActorTarget(opp))
                goTarget.setWalkActivity("run")
                s.runScript(goTarget)
            } else {
                opp.animationSlots[0] = ""

                // Orange win: the opponent takes the player cat's direction and is put 239 units
                // out. Draw: it takes the opposite direction and 235 units; e.g. startX 300 with
                // sign 1 under orange gives 539.
                opp.direction = if (outcomeAnim == "scene/cats_fight/win_orange") {
                    playerCat.direction
                } else {
                    MathUtil.opposite(playerCat.direction)
                }

                val dist = if (outcomeAnim == "scene/cats_fight/win_orange") 239f else 235f
                opp.worldX = startX + MathUtil.sign(opp.direction) * dist

                val goTarget = GoTargetScript(SpineActorTarget(opp))
                goTarget.setWalkActivity("run")
                s.runScript(goTarget)
            }

            // In both branches the callback, queued after the run, resets the actor, queues a
            // ResetCommand and makes the opponent retreat.
            s.queueCallback(fun(ctx: ActionContext) = finishWinAndReturn(s, this, ctx))
        }
    }

    private fun finishWinAndReturn(script: ScriptSpineActor, scene: CatFightScene, ctx: ActionContext) {
        script.spineActor.reset()
        script.enqueue(ResetCommand())
        // The scene argument is this same scene at the only call site.
        scene.opponentCat.retreat()
    }

    /**
     * Each call advances fightPhase by one step. END is terminal, so further calls change nothing.
     */
    override fun onPhaseReady() {
        // The value set here is what thinkingA and thinkingB read on their next turns.
        when (fightPhase) {
            FightPhase.IDLE -> fightPhase = FightPhase.START
            FightPhase.START -> fightPhase = FightPhase.LOOP
            FightPhase.LOOP -> {
                // weighted pick of the fight outcome
                outcomeAnim = TrackSequence(
                    0.5f to "scene/cats_fight/win_orange",
                    0.2f to "scene/cats_fight/win_black",
                    0.2f to "scene/cats_fight/win_draw"
                ).pick()
                fightPhase = FightPhase.FINAL
            }
            FightPhase.FINAL -> fightPhase = FightPhase.END
            FightPhase.END -> {}
        }
    }
}
