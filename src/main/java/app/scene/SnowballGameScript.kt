/*
 * Runs a snowball fight between grandpa and grandma. Two ScriptTargets place them at a path node
 * chosen from the terrain and throw side. Their actors recheck whenever their queues empty, and
 * grandpa starts this game once both are free for the snowball. Turns then alternate: grandma acts
 * on even steps and grandpa on odd ones. Phase 0 brings them together, and later phases play
 * paired animations while onPhaseReady moves through round 0 and then round 1 or 2. After the last
 * round, currentAnims is null and each player's next turn queues their exit, which the mirrored
 * coin flip shapes.
 */
package app.scene

import action.ActionContext
import app.state.ClearQueue
import app.state.GoneState
import app.state.LoopAnimation
import app.state.MoveCommand
import app.state.SetAnimation
import app.walk.GoTargetActivity
import geom.Point
import choice.TrackSequence
import spine.SpineActor
import spot.SpotType
import spot.SpotType.BenchSpot
import util.MathUtil
import village.SpineActorTarget
import village.ScriptSpineActor
import village.ScriptTarget
import village.WalkTarget
import grandma.Grandma
import grandma.GrandmaActivity
import yo.nativeland.village.grandpa.Grandpa
import app.grandpa.GrandpaBase
import kotlin.random.Random

class SnowballGameScript : VillageActivity {
    /**
     * Grandma's placement: the init block fixes her node, offsets and facing once, and
     * createAction gives her a GrandmaSnowballActor tied to this game.
     */
    inner class GrandmaSnowballTask : ScriptTarget() {
        init {
            // Grandma takes the flipped throw side as her direction and grandpa takes it
            // unflipped, so the two face opposite ways.
            setDirectionValue(MathUtil.flip(getThrowSide()))
            setNodeId(nodeForTerrain(offset()))
            setXOffset(0F)
            // The Z offset is the terrain anchor's Z minus the node's second coordinate, plus 1.
            // An anchor at 400 over a node at 380 gives 21, and grandpa's task uses the same
            // formula.
            setZOffset(getTerrainAnchor().getZ() - landscape.pathGraph.getNode(level()).getPosition().getCoords()[1] + 1)
            setReversed(true)
        }

        override fun createAction(spineActor: SpineActor): ActionContext {
            return GrandmaSnowballActor(this@SnowballGameScript)
        }

        inner class GrandmaSnowballActor(script: SnowballGameScript) : GrandmaActivity("grandma-snowball") {
            /**
             * Read from worldContext on every access instead of being stored.
             */
            val grandpa: Grandpa
                get() {
                    return worldContext.grandpa
                }

            private val script: SnowballGameScript = script

            /**
             * Runs on each empty queue. If she and grandpa are both free for the snowball, she
             * idles with idle/0 when grandpa already targets it, and otherwise does nothing until
             * the next recheck. If either is taken, she walks to a target made from her own spine
             * actor and enters GoneState.
             */
            override fun checkThrowState() {
                if (character.isAvailable(script.getItemName()) && grandpa.isAvailable(script.getItemName())) {
                    if (grandpa.currentTarget() == script.getItemName()) {
                        playAnimation("idle/0")
                        return
                    }
                    return
                }
                val target: WalkTarget = SpineActorTarget(getSpineActor())
                target.setActive(true)
                startActivity(GoTargetActivity(target))
                enqueue(GoneState())
            }

            override fun stopAnimation() {
                character.stop()
            }

            /** Arrived at her place: no longer on the way (the partner's join check). */
            override fun setup() = getSpineActor().arrive()

            /** Until the game takes her, and again after it, her check runs whenever her queue is empty. */
            override fun onQueueEmpty() = recheck { checkThrowState() }

            /**
             * Snowball and idle animations are never blocked for grandma, so the game's animations
             * and idle/0 always play. Grandpa's version exempts only play_snowballs.
             */
            override fun isAnimationBlocked(baseAnim: String): Boolean {
                if (!baseAnim.startsWith("play_snowballs") && !baseAnim.startsWith("idle")) {
                    return super.isAnimationBlocked(baseAnim)
                }
                return false
            }
        }
    }

    inner class GrandpaSnowballTask : ScriptTarget() {
        init {
            setDirectionValue(getThrowSide())
            setNodeId(nodeForTerrain(offset()))
            // Grandpa stands 350 units off the node, on the side given by the sign of the throw
            // side. With throwSide 2 the offset is +350. Grandma stays at offset 0.
            setXOffset(MathUtil.sign(getThrowSide()) * 350F)
            setZOffset(getTerrainAnchor().getZ() - landscape.pathGraph.getNode(level()).getPosition().getCoords()[1] + 1)
            setReversed(true)
        }

        override fun createAction(spineActor: SpineActor): ActionContext {
            return GrandpaSnowballActor(this@SnowballGameScript)
        }

        inner class GrandpaSnowballActor(script: SnowballGameScript) : GrandpaBase("grandpa-snowball") {
            private val script: SnowballGameScript = script

            /**
             * Grandma's check mirrored, except that grandpa starts the game. When both are free
             * and grandma does not already target the snowball, a callback starts this script on
             * him. If she does target it, he scratches his head and waits.
             */
            override fun checkGrandpaState() {
                if (character.isAvailable(script.getItemName()) && script.getGrandma().isAvailable(script.getItemName())) {
                    if (script.getGrandma().currentTarget() == script.getItemName()) {
                        playAnimation("mini_scene/scratch_head")
                        return
                    }
                    queueCallback { d -> approachSnowball(this@GrandpaSnowballActor, script, d) }
                    return
                }
                val target: WalkTarget = SpineActorTarget(getSpineActor())
                target.setActive(true)
                startActivity(GoTargetActivity(target))
                enqueue(GoneState())
            }

            private fun approachSnowball(actor: GrandpaSnowballActor, game: SnowballGameScript, it: ActionContext) {
                actor.startScript(game)
            }

            override fun stopAnimation() {
                character.stop()
            }

            override fun setup() = getSpineActor().arrive()

            override fun onQueueEmpty() = recheck { checkGrandpaState() }

            override fun isAnimationBlocked(baseAnim: String): Boolean {
                if (baseAnim.startsWith("play_snowballs")) {
                    return false
                }
                return super.isAnimationBlocked(baseAnim)
            }
        }
    }

    /**
     * The active round table: 0 is the opening round, followed by 1 when mirrored or 2 otherwise.
     */
    private var roundKey: Int = 0
    /**
     * Index of the current pair in currentAnims. onPhaseReady advances it and resets it to 0 when
     * the round changes.
     */
    private var stepIndex: Int = 0
    /**
     * Pairs for the active round. Null once the last round is done, which makes each player's next
     * turn schedule an exit instead of an animation.
     */
    private var currentAnims: Array<Pair<String, String>>?
    private val animationMap: Map<Int, Array<Pair<String, String>>>
    private val grandma: Grandma
    private val grandpa: Grandpa
    private val itemName: String
    /**
     * Coin flip fixed at construction. It picks round 1 over round 2 and chooses the alternate
     * exit moves for both players.
     */
    private val mirrored: Boolean
    private var terrain: BenchSpot
    /**
     * 1 or 2. It chooses the node in nodeForTerrain and sets both players' facing and grandpa's X
     * offset.
     */
    private var throwSide: Int

    constructor(grandpa: Grandpa, grandma: Grandma) : super(grandpa, grandma) {
        this.grandpa = grandpa
        this.grandma = grandma
        itemName = "snowball"
        // Defaults that stay in place until prepare picks a random side and terrain.
        throwSide = 2
        terrain = BenchSpot.ROAD
        mirrored = Random.nextDouble() < 0.5
        // Pairs of (grandpa animation, grandma animation) for each round of the game
        animationMap = mapOf(
            0 to arrayOf(
                "play_snowballs/throw" to "play_snowballs/throw",
                "play_snowballs/defeat" to "play_snowballs/miss",
                "play_snowballs/miss2" to "play_snowballs/throw",
                "play_snowballs/miss" to "play_snowballs/throw",
                "play_snowballs/tease" to "play_snowballs/defeat"
            ),
            2 to arrayOf(
                "play_snowballs/throw" to "play_snowballs/throw",
                "play_snowballs/tease" to "play_snowballs/miss_fatality",
                "play_snowballs/throw2" to "play_snowballs/tease2",
                "play_snowballs/final2" to "play_snowballs/final2"
            ),
            1 to arrayOf(
                "play_snowballs/tease2" to "play_snowballs/throw",
                "play_snowballs/miss_fatality" to "play_snowballs/sad",
                "play_snowballs/throw" to "play_snowballs/throw",
                "play_snowballs/miss2" to "play_snowballs/throw",
                "play_snowballs/final" to "play_snowballs/final"
            )
        )
        // Starts on round 0, the five opening pairs.
        currentAnims = animationMap[roundKey]
        updateVisibility(false)
    }

    /**
     * Grandma's exit after the last round. Mirrored, she turns and runs to 800 units past the view
     * edge in her new direction. Otherwise she runs to the edge in her current direction and
     * switches to walk. Both ways, a callback cancels her spine actor before GoneState.
     */
    private fun scheduleGrandmaRun() {
        val script: ScriptSpineActor = grandmaScript
        val grandmaActor: Grandma = script.actor as Grandma
        if (mirrored) {
            grandmaActor.direction = MathUtil.flip(grandmaActor.direction)
            script.enqueue(SetAnimation("run"))
            script.enqueue(MoveCommand(Point(grandmaActor.getOffViewportWorldX(grandmaActor.direction) + MathUtil.sign(grandmaActor.direction) * 800F, script.actor.worldZ)))
            script.queueCallback { d -> finishRunGrandma(script, d) }
            script.enqueue(GoneState())
            return
        }
        script.enqueue(SetAnimation("run"))
        script.enqueue(MoveCommand(Point(grandmaActor.getOffViewportWorldX(grandmaActor.direction), grandmaActor.worldZ)))
        script.enqueue(SetAnimation("walk"))
        script.queueCallback { d -> finishWalkGrandma(script, d) }
        script.enqueue(GoneState())
    }

    private fun finishRunGrandma(script: ScriptSpineActor, it: Any) {
        script.spineActor.cancel()
    }

    private fun finishWalkGrandma(script: ScriptSpineActor, it: Any) {
        script.spineActor.cancel()
    }

    /**
     * Grandpa's exit. Mirrored, he runs to world X 200 on the side of his direction's sign, then
     * walks and plays reaction/nevermind. Otherwise he turns, is nudged 55 units, runs 800 past
     * the view edge and enters GoneState. Both paths end with finishGrandpaThrow.
     */
    private fun scheduleGrandpaThrow() {
        val script: ScriptSpineActor = grandpaScript
        val grandpaActor: Grandpa = script.actor as Grandpa
        if (mirrored) {
            script.enqueue(SetAnimation("run"))
            script.enqueue(MoveCommand(Point(MathUtil.sign(grandpaActor.direction) * 200F, grandpaActor.worldZ)))
            script.enqueue(SetAnimation("walk"))
            script.playAnimation("reaction/nevermind")
        } else {
            // Flipped before the move target below is computed, so the view edge is taken in the
            // new direction.
            grandpaActor.direction = MathUtil.flip(grandpaActor.direction)
            script.queueCallback { d -> advanceGrandpaPosition(grandpaActor, d) }
            script.enqueue(SetAnimation("run"))
            script.enqueue(MoveCommand(Point(grandpaActor.getOffViewportWorldX(grandpaActor.direction) + MathUtil.sign(grandpaActor.direction) * 800F, script.actor.worldZ)))
            script.enqueue(GoneState())
        }
        script.queueCallback { d -> finishGrandpaThrow(script, d) }
    }

    private fun advanceGrandpaPosition(grandpaActor: Grandpa, it: Any) {
        // Uses the direction at callback time: with a positive sign, worldX 1000 becomes 1055.
        grandpaActor.worldX = grandpaActor.worldX + MathUtil.sign(grandpaActor.direction) * 55F
    }

    /**
     * The last callback of grandpa's phase-0 walk. It flips whatever direction he has when it
     * runs.
     */
    private fun turnGrandpa(grandpaActor: Grandpa, it: Any) {
        grandpaActor.direction = MathUtil.flip(grandpaActor.direction)
    }

    private fun finishGrandpaThrow(script: ScriptSpineActor, it: Any) {
        // Grandma's script is cleared only while her actor still has a position. Grandpa is always
        // released (his script cancelled) and reset.
        if (grandmaScript.spineActor.hasPosition()) {
            grandmaScript.clear()
        }
        script.spineActor.cancel()
        script.resetState()
    }

    /** The throw side (1 or 2) that, with the terrain, picks the node both players stand at. */
    private fun offset(): Int = throwSide

    /**
     * Gives the same node that both tasks were placed at, as long as throwSide and terrain have
     * not changed since.
     */
    private fun currentNode(): Int {
        return nodeForTerrain(throwSide)
    }

    // The forms the arena uses for this interaction.

    val name: String
        get() = getItemName()

    /**
     * The tasks read throwSide and terrain once in their init blocks, so a task built before this
     * call keeps side 2 and ROAD.
     */
    fun prepare() = chooseRandomTerrain()

    fun GrandmaPart(): GrandmaSnowballTask = GrandmaSnowballTask()

    fun GrandpaPart(): GrandpaSnowballTask = GrandpaSnowballTask()

    fun getItemName(): String {
        return itemName
    }

    fun getGrandma(): Grandma {
        return grandma
    }

    fun getThrowSide(): Int {
        return throwSide
    }

    /**
     * The spot for the current terrain kind. Its Z feeds both tasks' Z offsets.
     */
    fun getTerrainAnchor(): SpotType {
        return landscape.spots.getSpot(terrain)
    }

    /**
     * ROAD gives node 23 for side 2 and 1 otherwise, and TREE gives 8 for side 2 and 49 otherwise.
     * Any other terrain gives 0, so TREE with side 1 returns 49.
     */
    private fun nodeForTerrain(side: Int): Int {
        var node = 1
        when (terrain) {
            BenchSpot.ROAD -> {
                node = if (side == 2) 23 else node
            }

            BenchSpot.TREE -> {
                node = if (side == 2) 8 else 49
            }

            else -> node = 0
        }
        return node
    }

    /**
     * The same key is a no-op, so currentAnims is not reloaded. A key other than 0, 1 or 2 sets
     * currentAnims to null.
     */
    private fun setRoundKey(r: Int) {
        if (roundKey == r) {
            return
        }
        roundKey = r
        currentAnims = animationMap[r]
    }

    /**
     * The throw side is 1 or 2 with equal odds. The terrain comes from a TrackSequence weighted
     * 0.5 for ROAD and 0.4 for TREE.
     */
    fun chooseRandomTerrain() {
        throwSide = if (Random.nextBoolean()) 1 else 2
        terrain = TrackSequence(arrayOf(Pair(0.5F, BenchSpot.ROAD), Pair(0.4F, BenchSpot.TREE))).next()
    }

    // Grandpa acts on odd steps, grandma on even steps
    public override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaBase)
        // Grandpa acts only on odd steps and then bumps step. From step 0, grandma acts and step
        // becomes 1, then grandpa acts and step becomes 2.
        if (step % 2 == 0) {
            return
        }
        step = step + 1
        val grandpaActor: Grandpa = s.actor as Grandpa
        // Phase 0 gathers the players: grandpa goes to the node's X while keeping his own Z.
        if (halfPhase == 0) {
            val nodePosition: Point = s.worldContext.pathGraph.getNode(currentNode()).getPosition()
            val p: Point = Point(nodePosition.getCoords()[0], grandpaActor.worldZ)
            // With flag 1 set he is placed there at once. Otherwise the turn target is computed
            // now, he walks over, starts the invite animation, and turnGrandpa flips him again at
            // the end.
            if (s.hasFlag(1)) {
                grandpaActor.setWorldPositionXZ(p)
            } else {
                s.enqueue(s.TurnCommand(MathUtil.flip(grandpaActor.direction)))
                s.enqueue(ClearQueue())
                val moveCommand: MoveCommand = MoveCommand(p)
                moveCommand.setVisible(true)
                moveCommand.setSkipPath(true)
                s.enqueue(moveCommand)
                s.playAnimationAsync("play_snowballs/invite")
                s.queueCallback { d -> turnGrandpa(grandpaActor, d) }
            }
            // Both branches end by looping his idle animation.
            s.enqueue(LoopAnimation(s.idleAnimation))
            return
        }
        // In later phases grandpa plays the first animation of the current pair. A null table
        // means the rounds are over and he exits.
        val anims: Array<Pair<String, String>>? = currentAnims
        if (anims == null) {
            scheduleGrandpaThrow()
            return
        }
        s.enqueue(ClearQueue())
        s.playAnimationAsync(anims[stepIndex].first)
    }

    public override fun thinkingB(s: ScriptSpineActor) {
        require(s is GrandmaActivity)
        // Grandma acts only on even steps.
        if (step % 2 != 0) {
            return
        }
        step = step + 1
        if (halfPhase == 0) {
            // In phase 0 without flag 1, she plays throw then tease2 while grandpa comes over.
            // With flag 1 set, she only pauses for 100 ms.
            if (!s.hasFlag(1)) {
                s.enqueue(ClearQueue())
                s.playAnimationAsync("play_snowballs/throw")
                s.playAnimationAsync("play_snowballs/tease2")
            } else {
                s.pause(100L)
            }
            return
        }
        // In later phases she plays the second animation of the pair, or runs off once
        // currentAnims is null.
        val anims: Array<Pair<String, String>>? = currentAnims
        if (anims == null) {
            scheduleGrandmaRun()
            return
        }
        s.enqueue(ClearQueue())
        s.playAnimationAsync(anims[stepIndex].second)
    }

    /**
     * Each call with halfPhase above 1 advances stepIndex. After five advances in round 0,
     * stepIndex equals 5, so the game moves to round 1 (five pairs) or round 2 (four pairs) at
     * pair 0. When that round is used up, currentAnims becomes null, and any later call throws
     * IllegalStateException.
     */
    protected override fun onPhaseReady() {
        // Rounds 0 and 1 never advance stepIndex (step counts the turns, two to a round).
        if (halfPhase <= 1) {
            return
        }
        stepIndex = stepIndex + 1
        val anims: Array<Pair<String, String>>? = currentAnims
        if (anims == null) {
            throw IllegalStateException("Required value was null.")
        } else if (stepIndex != anims.size) {
            return
        }
        // After the opening round, continue with one of the follow-up rounds; after that, the game ends
        if (roundKey == 0) {
            var i: Int
            if (mirrored) {
                i = 1
            } else {
                i = 2
            }
            setRoundKey(i)
            stepIndex = 0
            return
        }
        currentAnims = null
    }

    companion object
}
