/*
 * Scripts a grandpa digging in the ground. onStart either places him at a start node or queues a
 * walk-out that ends in GoneState. After that, onQueueEmpty keeps refilling the queue with the
 * inner ScriptCommand steps until rain or more than 180 elapsed seconds sends him home. The random
 * phase fixed at construction picks one of two behaviours: repeated surface lines with an
 * occasional treasure find, or one short line followed by a deep hole with one of four endings.
 * The commands communicate through the scene's fields: BeginLineAction sets digPos,
 * DigRepeatAction overwrites startPos, and the shovel and chest flags keep body item calls from
 * repeating.
 */
package app.grandpa

import spine.SpineActor
import app.state.FinishState
import app.state.GoneState
import app.state.MoveAction
import app.state.ScriptCommand
import app.state.SetAnimation
import app.state.SpawnAction
import app.state.WaitAction
import app.state.WaitDoorState
import events.EventBus
import geom.Point
import kotlin.math.abs
import kotlin.math.sqrt
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import util.MathUtil

/**
 * Implements EventBus.EventListener so that onStart can subscribe the scene to "rain" events.
 */
class GrandpaDiggingScene : GrandpaBase("grandpa_digging"), EventBus.EventListener {
    /**
     * Set by onRainEvent and never cleared; onQueueEmpty and DigRepeatAction.update both check it
     * to stop digging early.
     */
    private var rainStarted: Boolean = false
    /**
     * Becomes true on a track-0 event during DigDeepAction; from then on onUpdate fades the oil
     * jet every frame.
     */
    private var fadingOut: Boolean = false
    /**
     * Node id chosen in onStart, either 36 or 20; every return MoveAction goes back to this node.
     */
    private var startVariant: Int = 0
    /**
     * Created in onAttached and disposed in onDispose; stays null until onAttached runs.
     */
    private var oilJetActor: SpineActor? = null
    /**
     * shovelShown, shovelRaised and chestVisible mirror what the body holds, so the setters can
     * ignore repeated requests.
     */
    private var shovelShown: Boolean = false
    private var shovelRaised: Boolean = false
    private var chestVisible: Boolean = false
    /**
     * getWalkAnimation uses membership in this list to map these animations to "rotation/0" while
     * the shovel is carried.
     */
    private val diggingAnimations: Array<String> = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something"
    )
    private val extraAnimations: Array<String> = arrayOf("dig_hole", "idle", "oil_jet")
    /**
     * Chosen once per scene instance as 0 or 1; it selects the branch in onQueueEmpty for the
     * whole scene.
     */
    private val phase = getRandom().nextInt(2)
    /**
     * In onStart this holds the start position; each DigRepeatAction then overwrites it with its
     * own origin for the distance check.
     */
    private var startPos = Point(0f, 0f)
    /**
     * Start of the current dug line; onQueueEmpty measures the signed x distance from it to decide
     * whether to walk back.
     */
    private var digPos = Point(0f, 0f)

    override fun onEvent(event: Any) {
        // The cast throws ClassCastException for any object that is not an EventBus.Event.
        onRainEvent(event as EventBus.Event)
    }

    override fun onStart() {
        getBody().setHandsBusy(true)
        // The mover takes its per-animation speed from digAnimationFactor, so the "diging/dig"
        // loop moves the actor only during part of each stroke.
        getMover().setSpeedFunction { name, f -> digAnimationFactor(name, f) }
        var endPos = Point(0f)
        startVariant = listOf(36, 20).random()
        if (startVariant == 20) {
            // For node 20, endPos is 99% of the vector from node 3 to node 20; for example, node
            // 20 at (100,0) and node 3 at (0,0) give endPos (99,0), and startPos is node 20
            // shifted by that vector.
            endPos = getMap().getNode(startVariant).getPosition().minus(getMap().getNode(3).getPosition()).scaled(0.99f)
            startPos = getMap().getNode(startVariant).getPosition().shiftedBy(endPos)
        } else {
            startPos = getMap().getNode(startVariant).getPosition()
        }
        // In start mode 1 the character appears directly at startPos; every other mode builds an
        // entry script instead.
        if (isStartMode(1)) {
            placeAt(startPos)
            if (startVariant == 20) {
                setFacing(2)
            }
        } else {
            // A 1-in-5 roll queues two walk-outs with the forgot-something intro between them; the
            // spade is shown only before the second walk-out.
            if (getRandom().nextInt(5) == 0) {
                queueWalkOut()
                queueIntroSequence(startVariant)
                enqueue(ShowSpadeAction(true))
                queueWalkOut()
            } else {
                enqueue(ShowSpadeAction(true))
                queueWalkOut()
            }
            // Stretching is queued only when the character is stiff and not seated.
            if (getHealth().isStiff()) {
                if (!getBody().isSeated()) {
                    enqueue(StretchState())
                }
            }
            // The node 20 variant spawns at node 3 and then moves by the endPos offset relative to
            // node 20; other variants spawn directly at their node.
            if (startVariant == 20) {
                enqueue(SpawnAction(3))
                val move = MoveAction(startVariant, MoveAction.MoveType.MOVE_OFFSET)
                move.setOffset(endPos)
                enqueue(move)
            } else {
                enqueue(SpawnAction(startVariant))
            }
            enqueue(GoneState())
        }
        // Subscribes in both start modes; onDispose unsubscribes.
        getEventBus().subscribe("rain", this)
    }

    /**
     * Queues a trip out and back: spawn at node 3 (variant 20) or node 34, go, play
     * "mini_scene/forgot_something", then return through node 2 and the door, and wait one second.
     */
    private fun queueIntroSequence(variant: Int) {
        if (getHealth().isStiff()) {
            if (!getBody().isSeated()) {
                enqueue(StretchState())
            }
        }
        if (variant == 20) {
            enqueue(SpawnAction(3))
        } else {
            enqueue(SpawnAction(34))
        }
        enqueue(GoneState())
        enqueue(PlaySoundAction("mini_scene/forgot_something"))
        enqueue(SpawnAction(2))
        enqueue(WaitDoorState())
        enqueue(createLeaveCommand())
        enqueue(WaitAction(1000L))
    }

    /**
     * Called each time the queue drains; every call either queues the next digging batch or queues
     * the walk home that ends in FinishState.
     */
    override fun onQueueEmpty() {
        // True only when the first current animation is exactly "diging/dig", which means a dug
        // line is already in progress.
        val digging = listOf("diging/dig").contains(getMover().getCurrentAnimations()[0])
        // The exit check comes before the phase logic, so rain or more than 180 seconds wins over
        // any further digging.
        if (rainStarted || getElapsedSec() > 180f) {
            enqueue(PlaySoundAction("diging/dig_finish2"))
            enqueue(ShowSpadeAction(true))
            enqueue(MoveAction(startVariant, MoveAction.MoveType.MOVE))
            enqueue(SpawnAction(2))
            enqueue(WaitDoorState())
            enqueue(createLeaveCommand())
            enqueue(FinishState())
            return
        }
        when (phase) {
            0 -> {
                if (digging) {
                    // While a line is in progress, each refill has a 1-in-5 chance of finding
                    // treasure, which ends the scene.
                    if (getRandom().nextInt(5) == 0) {
                        enqueue(TreasureAction())
                        enqueue(MoveAction(startVariant, MoveAction.MoveType.MOVE))
                        enqueue(SpawnAction(2))
                        enqueue(WaitDoorState())
                        enqueue(createLeaveCommand())
                        enqueue(FinishState())
                    } else {
                        // Lower energy raises the chance of a sweat break; for example, energy
                        // 0.75 gives sqrt(0.25) = 0.5, and full energy 1 gives 0.
                        val digChance = sqrt(1f - getHealth().getEnergy())
                        val sweats = getRandom().nextFloat() < digChance
                        // Positive when the actor is to the right of digPos. Once the actor is
                        // more than 125 units away on either side, it walks and starts a fresh
                        // line.
                        var dist = getActor().getWorldX() - digPos.getCoords()[0]
                        // Walk back once the dug line gets too long on either side
                        if (dist > 0f && abs(dist) > 125f) {
                            if (sweats) {
                                enqueue(PlaySoundAction("diging/dig_sweat"))
                            }
                            enqueue(WalkSide(1))
                            enqueue(BeginLineAction())
                            enqueue(DigRepeatAction(10))
                        } else if (dist < 0f && abs(dist) > 125f) {
                            if (sweats) {
                                enqueue(PlaySoundAction("diging/dig_sweat"))
                            }
                            enqueue(WalkSide(2))
                            enqueue(BeginLineAction())
                            enqueue(DigRepeatAction(10))
                        } else {
                            // A sweat break splits the 140-unit stretch into 75 and 65 units, so
                            // the distance covered matches the non-sweating case.
                            if (sweats) {
                                enqueue(DigRepeatAction(75))
                                enqueue(PlaySoundAction("diging/dig_sweat"))
                                enqueue(DigRepeatAction(65))
                            } else {
                                enqueue(DigRepeatAction(140))
                            }
                        }
                    }
                } else {
                    // This is the first batch of phase 0: the held shovel is put away, the start
                    // animation plays, and a new line begins with a short 10-unit dig.
                    enqueue(ShowSpadeAction(false))
                    enqueue(PlaySoundAction("diging/dig_start2"))
                    enqueue(BeginLineAction())
                    enqueue(DigRepeatAction(10))
                }
            }
            1 -> {
                enqueue(ShowSpadeAction(false))
                enqueue(PlaySoundAction("diging/dig_start2"))
                enqueue(BeginLineAction())
                enqueue(DigRepeatAction(10))
                // The value 0..3 selects the DigDeepAction ending: 0 climb out, 1 oil jet, 2
                // treasure, 3 shovel.
                val deep = getRandom().nextInt(4)
                enqueue(DigDeepAction(deep))
                enqueue(MoveAction(startVariant, MoveAction.MoveType.MOVE))
                enqueue(SpawnAction(2))
                enqueue(WaitDoorState())
                enqueue(createLeaveCommand())
                enqueue(FinishState())
            }
        }
    }

    // Moves forward only during part of each dig loop; other animations keep the default speed
    private fun digAnimationFactor(name: String, factor: Float): Float {
        // checkNotNull throws IllegalStateException if track 0 has no current entry while the
        // mover asks for a speed.
        val entry = checkNotNull(getSpine().getState().getCurrent(0))
        // This is the fractional position within the current loop; for example, trackTime 3.7 with
        // duration 2 gives 1.85 % 1 = 0.85, which falls inside the window, so the speed is 0.4 ×
        // base.
        val loopPhase = (entry.getTrackTime() / entry.getTrackDuration()) % 1f
        return when (name) {
            "diging/dig" -> if (loopPhase in 0.59574467f..0.85106385f) {
                getMover().getBaseSpeed() * 0.4f
            } else {
                0f
            }
            else -> Float.NaN
        }
    }

    /**
     * The branch order matters: "diging/dig" is also in diggingAnimations, but the first branch
     * maps it to "diging/rotation". Without the shovel, every digging animation maps to null.
     */
    override fun getWalkAnimation(walkAnim: String, carryShovel: Boolean): String? {
        return when {
            walkAnim == "diging/dig" || walkAnim == "diging/dig_sweat" ->
                if (carryShovel) "diging/rotation" else null
            walkAnim in diggingAnimations ->
                if (carryShovel) "rotation/0" else null
            else -> super.getWalkAnimation(walkAnim, carryShovel)
        }
    }

    /**
     * Chest and shovel actors are created without keeping references. The oil jet actor takes the
     * character's scale and z order 1 and is kept for DigDeepAction.
     */
    override fun onAttached() {
        super.onAttached()
        createSpineActor("chest", "animation", 1f)
        createSpineActor("shovel", "animation", 1f)
        val oilJetAssetName = "diging_add"
        val actor = createSpineActor(
            oilJetAssetName,
            "oil_jet",
            getActor().getScale()
        )
        actor.setZOrder(1)
        oilJetActor = actor
    }

    /**
     * Clears both body items and the rain subscription alongside the oil jet actor.
     */
    override fun onDispose() {
        oilJetActor?.dispose()
        getBody().removeItem("chest")
        getBody().removeItem("shovel")
        getEventBus().unsubscribe(this)
    }

    /**
     * Other event names are ignored. Each "rain" event queues another SetAnimation("run").
     */
    fun onRainEvent(event: EventBus.Event) {
        if (event.getName() != "rain") {
            return
        }
        rainStarted = true
        enqueue(SetAnimation("run"))
    }

    /**
     * Holds the shovel with 0 as the first holdItem argument; setShovelRaised passes 1 but
     * otherwise uses the same arguments and the same "shovel" item.
     */
    private fun setShovelShown(shown: Boolean) {
        if (shown == shovelShown) {
            return
        }
        shovelShown = shown
        if (shown) {
            val pos = Point(-65f, 55f).rotated(-130f)
            getBody().holdItem(
                0,
                0,
                "shovel",
                null,
                0f,
                1f,
                pos,
                Point(0f),
                0f,
                130f
            )
        } else {
            getBody().removeItem("shovel")
        }
    }

    /**
     * Places the chest with arguments 0 and 2 and a (0,10) offset, and removes it by name when
     * hidden.
     */
    private fun setChestVisible(visible: Boolean) {
        if (visible == chestVisible) {
            return
        }
        chestVisible = visible
        if (visible) {
            getBody().placeItem(
                0,
                2,
                "chest",
                null,
                0f,
                1f,
                Point(0f, 10f)
            )
        } else {
            getBody().removeItem("chest")
        }
    }

    private fun setShovelRaised(raised: Boolean) {
        if (raised == shovelRaised) {
            return
        }
        shovelRaised = raised
        if (raised) {
            val pos = Point(-65f, 55f).rotated(-130f)
            getBody().holdItem(
                1,
                0,
                "shovel",
                null,
                0f,
                1f,
                pos,
                Point(0f),
                0f,
                130f
            )
        } else {
            getBody().removeItem("shovel")
        }
    }

    private fun getOilJetSpine(): SpineObject? {
        return oilJetActor?.getSpineObject()
    }

    /**
     * A null entry is ignored; otherwise Spine events from the entry are passed to playEventSound.
     */
    private fun attachEntryListener(entry: SpineTrackEntry?) {
        entry?.setListener { state, trackIndex, entry2, event ->
            playEventSound(state, trackIndex, entry2, event)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun playEventSound(
        state: SpineAnimationState,
        trackIndex: Int,
        entry: SpineTrackEntry,
        event: String
    ) {
        // Spine events named "snd_<name>" play the sound <name>.ogg
        if (trackIndex == 5 && event.startsWith("snd_")) {
            // Only events on track index 5 are handled; for example, "snd_dig" plays "dig.ogg".
            getSoundPlayer().play(event.substring(4) + ".ogg")
        }
    }

    /**
     * Cuts without blending when leaving "diging/hole_shovel" or when entering any of the four
     * listed animations; every other pair uses the base duration.
     */
    override fun getTransitionDuration(currentAnim: String, nextAnim: String): Float {
        if (currentAnim == "diging/hole_shovel") {
            return 0f
        }
        if (
            listOf(
                "diging/dig_start2",
                "diging/dig_finish2",
                "diging/throw_out_shovel",
                "diging/throw_out_treasure"
            ).contains(nextAnim)
        ) {
            return 0f
        }
        return super.getTransitionDuration(currentAnim, nextAnim)
    }

    override fun onUpdate(deltaMs: Long) {
        super.onUpdate(deltaMs)
        val oilJet = getOilJetSpine()
        if (fadingOut && oilJet != null) {
            // The alpha drops by deltaMs/9000 per frame, about 1.0 over nine seconds; a 16 ms
            // frame subtracts about 0.0018, and this code does not clamp at zero.
            oilJet.setAlpha(oilJet.getAlpha() - deltaMs / 1000f / 9f)
        }
    }

    /**
     * Finishes immediately after storing the current point as the start of a new line.
     */
    inner class BeginLineAction : ScriptCommand() {
        private val label: String = "beginLine"

        override fun getLabel(): String {
            return label
        }

        override fun start() {
            digPos = getCurrentPoint()
            finish()
        }
    }

    /**
     * Loops "diging/dig" on track 0 and ends once the actor has moved maxDistance units in x, or
     * when rain starts or 180 seconds pass.
     */
    inner class DigRepeatAction(private val maxDistance: Int) : ScriptCommand() {
        private val label: String = "digs(${maxDistance})"

        override fun getLabel(): String {
            return label
        }

        override fun start() {
            startPos = getCurrentPoint()
            val entry = getTracks().setAnimation(
                0,
                "diging/dig",
                true
            )
            attachEntryListener(entry)
        }

        override fun update(deltaSec: Float) {
            val direction = MathUtil.sign(getHeading())
            val targetSpeed = getMover().getTargetSpeed()
            // Accelerates at the physics maximum while the target speed is positive; otherwise it
            // approaches the target at a fixed rate of 6.
            val rate = if (targetSpeed > 0f) getPhysics().getMaxAccel() else 6f
            getPhysics().approach(
                Point(targetSpeed * direction, 0f),
                rate,
                deltaSec
            )
            // For example, with maxDistance 10 and a start x of 200, the command ends at x ≥ 210
            // or x ≤ 190.
            val dist = abs(getActor().getWorldX() - startPos.getCoords()[0])
            if (rainStarted || getElapsedSec() > 180f || dist >= maxDistance) {
                finish()
            }
        }
    }

    inner class ShowSpadeAction(private val shown: Boolean) : ScriptCommand() {
        private val label: String = "showSpade(${shown})"

        override fun getLabel(): String {
            return label
        }

        override fun start() {
            setShovelShown(shown)
            finish()
        }
    }

    /**
     * Plays the hole animation on the character and on the oil jet. digType chooses which
     * completion handler follows, and values outside 0..3 attach none.
     */
    inner class DigDeepAction(private val digType: Int) : ScriptCommand() {
        private val label: String = "digDeep"

        override fun getLabel(): String {
            return label
        }

        override fun start() {
            val entry = getTracks().setAnimation(
                0,
                "diging/dig_hole",
                false
            )
            attachEntryListener(entry)
            // The oil jet takes the character's facing, and a default mix of 0 makes it switch to
            // "dig_hole" without blending.
            oilJetActor?.setDirection(getActor().getDirection())
            getOilJetSpine()?.setDefaultMix(0f)
            getOilJetSpine()?.setAnimation(0, "dig_hole", false)
            when (digType) {
                0 -> entry?.runOnComplete { finishClimb() }
                1 -> entry?.runOnComplete { finishOilJet() }
                2 -> entry?.runOnComplete { finishTreasure() }
                3 -> entry?.runOnComplete { finishShovel() }
            }
        }

        /**
         * Every frame the oil jet is shown and follows the character, 4 units higher in Y.
         */
        override fun update(deltaSec: Float) {
            oilJetActor?.setVisible(true)
            oilJetActor?.setWorldX(getActor().getWorldX())
            oilJetActor?.setWorldY(getActor().getWorldY() + 4f)
            oilJetActor?.setWorldZ(getActor().getWorldZ())
            // On a track-0 event, the oil jet starts fading. Type 2 also reveals the chest, and
            // type 3 shows and raises the shovel; the setters ignore repeated calls.
            checkTrackEvent(0, deltaSec) {
                fadingOut = true
                when (digType) {
                    2 -> setChestVisible(true)
                    3 -> {
                        setShovelShown(true)
                        setShovelRaised(true)
                    }
                }
            }
        }

        /**
         * After climbing out, the held shovel is removed.
         */
        private fun finishClimb() {
            getTracks().setAnimation(0, "diging/climb_out", false)
            setShovelShown(false)
        }

        private fun finishOilJet() {
            getTracks().setAnimation(0, "diging/throw_out_oil", false)
            // Queues "mini_scene/scratch_head" after the throw, while the oil jet plays its
            // "oil_jet" animation.
            getTracks().addAnimation(0, "mini_scene/scratch_head", false, true)
            getOilJetSpine()?.setAnimation(0, "oil_jet", false)
            setShovelShown(false)
        }

        /**
         * Throws the treasure out, climbs out, and ends on the treasure hole animation; event
         * listeners are attached only to the throw entry.
         */
        private fun finishTreasure() {
            attachEntryListener(
                getTracks().setAnimation(
                    0,
                    "diging/throw_out_treasure",
                    false
                )
            )
            getTracks().addAnimation(0, "diging/climb_out_treasure", false, true)
            getTracks().addAnimation(0, "diging/hole_treasure", false, true)
            setShovelShown(false)
        }

        /**
         * Unlike the other endings, this one leaves the shovel flags unchanged, so the shovel
         * shown during update stays held.
         */
        private fun finishShovel() {
            attachEntryListener(
                getTracks().setAnimation(
                    0,
                    "diging/throw_out_shovel",
                    false
                )
            )
            getTracks().addAnimation(0, "diging/climb_out_shovel", false, true)
            attachEntryListener(getTracks().addAnimation(0, "diging/hole_shovel", false, true))
        }
    }

    /**
     * Plays "diging/dig_treasure" once; a track-0 event reveals the chest.
     */
    inner class TreasureAction : ScriptCommand() {
        private val label: String = "treasure"

        override fun getLabel(): String {
            return label
        }

        override fun start() {
            getTracks().setAnimation(0, "diging/dig_treasure", false)
        }

        override fun update(deltaSec: Float) {
            checkTrackEvent(0, deltaSec) {
                setChestVisible(true)
            }
        }
    }

    /**
     * Despite its name, plays animName as a one-shot animation on track 0 and ends when that track
     * finishes.
     */
    inner class PlaySoundAction(private val animName: String) : ScriptCommand() {
        private val label: String = "action(${animName})"

        override fun getLabel(): String {
            return label
        }

        override fun start() {
            getTracks().setAnimation(0, animName, false)
        }

        override fun update(deltaSec: Float) {
            checkTrackEnd(0, deltaSec)
        }
    }

    companion object
}
