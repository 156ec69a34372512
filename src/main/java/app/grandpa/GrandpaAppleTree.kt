/*
 * Drives a grandpa mini-scene at an apple tree. It fills a command queue with kick, shake, look-up
 * and apple actions chosen by random draws and the current season. Each action is mirrored on the
 * tree's own Spine child ("tree_spn") and, in autumn and winter, on an extra Spine layer added in
 * onSetup. TreeAnimAction and ShakeMegaAction play the grandpa animation and start the tree
 * animation with sound listeners. They also pull grandpa toward node 8 and finish once both track
 * 0 animations are complete, which returns the tree to its looping idle. Three index helpers turn
 * an action index into positions in animNames, treeAnimNames and seasonAnimNames for each season.
 * A "rain" event, heard only after startAnimations registers the listener, queues an umbrella walk
 * home; onLeave queues the same walk without the umbrella and sets started, and onHide unregisters
 * the listener.
 */
package app.grandpa

import color.ColorTransform
import events.EventBus
import geom.Point
import geom.Vector3
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.SpineActor
import app.state.FinishState
import app.state.ScriptCommand
import app.state.SpawnAction
import app.state.WaitDoorState
import kotlin.math.exp
import util.nextIntBetween

class GrandpaAppleTree : GrandpaBase("grandpa_apple_tree"), EventBus.EventListener {
    /**
     * Set only by onLeave; while it is true, updateAlpha lowers the extra layer's alpha on every
     * call.
     */
    private var started = false
    /**
     * Extra Spine layer created in onSetup, separate from the "tree_spn" child that findTreeSpine
     * returns; every use goes through a safe call, so it may still be null.
     */
    private var treeSpine: SpineActor? = null
    /**
     * Grandpa animations addressed by the season-adjusted action index: 0 to 4 are the base
     * actions, 5 and 6 are the winter replacements for 0 and 2 chosen by adjustSeasonIndex, and 7
     * and 8 follow the summer shaking. resolveWalkAnim and getTransitionDuration also match
     * against these entries.
     */
    private val animNames = arrayOf<String>(
        "mini_scene/kick_the_apple_tree",
        "apple/shake_apple_tree",
        "apple/shake_apple_tree_mega",
        "apple/juggle apples",
        "mini_scene/look_in_the_sky",
        "mini_scene/kick_the_winter_tree",
        "mini_scene/shake_winter_tree_mega",
        "apple/collection",
        "apple/eat",
    )
    /**
     * Animations for the "tree_spn" skeleton, indexed by computeSeasonAnimIndex or by
     * ShakeMegaAction's own season switch; entry 8 is the looping idle that both actions restore
     * when they finish.
     */
    private val treeAnimNames = arrayOf<String>(
        "kick_apple_tree",
        "shake_apple_tree",
        "shake_apple_tree_mega",
        "shake_apple_tree_mega2",
        "kick_autumn_tree",
        "shake_autumn_tree_mega",
        "kick_winter_tree",
        "shake_winter_tree_mega",
        "idle",
    )
    /**
     * Extra-layer animations, indexed by winterSlotIndex: 0 for winter kicks and shakes, 1 for
     * autumn mega shakes and 2 for winter mega shakes. Entry 2 is also the layer's initial
     * animation.
     */
    private val seasonAnimNames = arrayOf<String>(
        "kick_winter_tree",
        "shake_autumn_tree_mega",
        "shake_winter_tree_mega",
    )
    /**
     * Seasons in which type 0 survives the random shaking loop and in which the collection, juggle
     * or eat finale is queued.
     */
    private val summerSeasons = listOf("summer")

    /**
     * The same tail of spawn, wait for door, enter home and finish also ends the rain sequence in
     * onEvent.
     */
    override fun onLeave() {
        started = true
        enqueue(SpawnAction(2))
        enqueue(WaitDoorState())
        enqueue(createEnterHomeCommand())
        enqueue(FinishState())
    }

    override fun onSetup() {
        super.onSetup()
        playUmbrellaAnimation()
        // Actions later call setVisible(true) on this layer and copy grandpa's scale onto it
        // before animating it.
        treeSpine = addSpineActor("tree_add", seasonAnimNames[2], 1f)
    }

    /**
     * Builds the whole scene queue before calling super.startAnimations, in the order the enqueue
     * calls are made.
     */
    override fun startAnimations() {
        // With flag 1, grandpa starts at node 8 with the same z offset of -1 that updateMovement
        // pulls toward, and looks at the sky first; otherwise he is placed at the entrance and may
        // stretch before SpawnAction(8).
        if (hasFlag(1)) {
            setDirection(1)
            setPositionToNode(8, 0f, -1f)
            enqueue(TreeAnimAction(4))
        } else {
            placeAtEntrance()
            if (grandpaState.isActive() && !homeScript.isRunning()) {
                enqueue(StretchState())
            }
            enqueue(SpawnAction(8))
        }
        // 0..n is inclusive, so the loop runs one more time than the drawn value: a draw of 2
        // queues three kicks, each followed by a look at the sky on a coin flip.
        for (i in 0..randomStream.nextIntBetween(1, 3)) {
            enqueue(TreeAnimAction(0))
            if (randomStream.nextBoolean()) {
                enqueue(TreeAnimAction(4))
            }
        }

        // Winter sets a zero color transform on both apple slots, then queues shakes and one mega
        // shake; through adjustSeasonIndex that mega shake plays the winter animation at index 6.
        if (landscapeView.context.seasonState.seasonId == "winter") {
            findSpineObject().setSlotColorTransform("apple_1", ColorTransform.create(0f))
            findSpineObject().setSlotColorTransform("apple_2", ColorTransform.create(0f))
            for (i in 0..randomStream.nextIntBetween(1, 3)) {
                enqueue(TreeAnimAction(1))
            }
            enqueue(TreeAnimAction(2))
        } else if (listOf("spring", "naked").contains(landscapeView.context.seasonState.seasonId)) {
            findSpineObject().setSlotColorTransform("apple_1", ColorTransform.create(0f))
            findSpineObject().setSlotColorTransform("apple_2", ColorTransform.create(0f))
        } else {
            // Other seasons draw a type per iteration: 0 queues a plain shake, 1 a TreeAnimAction
            // mega shake and 2 a ShakeMegaAction. Outside summer, type 0 becomes 1, so autumn gets
            // TreeAnimAction(2) with probability 2/3 and ShakeMegaAction with 1/3.
            for (i in 0..randomStream.nextIntBetween(3, 6)) {
                var type = randomStream.nextInt(3)
                if (type == 0 && !summerSeasons.contains(landscapeView.context.seasonState.seasonId)) {
                    type = 1
                }
                when (type) {
                    0 -> enqueue(TreeAnimAction(1))
                    1 -> enqueue(TreeAnimAction(2))
                    2 -> enqueue(ShakeMegaAction())
                }
            }

            // Summer ends with collection (7), followed by either juggling (3) or eating (8);
            // getTransitionDuration starts both of those with no blend.
            if (summerSeasons.contains(landscapeView.context.seasonState.seasonId)) {
                enqueue(TreeAnimAction(7))
                if (randomStream.nextBoolean()) {
                    enqueue(TreeAnimAction(3))
                } else {
                    enqueue(TreeAnimAction(8))
                }
            }
        }

        // onHide removes this repeating event from worldContext.activeEvents. The rain listener is
        // registered last, so rain can only interrupt a queue that is already filled.
        taskQueue.dispatch(EventBus.Event("tree_shake", this, repeat = true))
        super.startAnimations()
        taskQueue.addListener("rain", this)
    }

    /**
     * Maps an action index to an animNames index: in winter, kick 0 becomes 5 and mega shake 2
     * becomes 6; every other index or season passes through unchanged.
     */
    private fun adjustSeasonIndex(idx: Int): Int {
        return when (idx) {
            0 -> if (landscapeView.context.seasonState.seasonId == "winter") 5 else idx
            2 -> if (landscapeView.context.seasonState.seasonId == "winter") 6 else idx
            else -> idx
        }
    }

    /**
     * Returns the seasonAnimNames slot for the extra layer, or -1 to leave the layer untouched.
     * Winter gives 0 for indices 0 and 1, and 2 for indices 2 and 3. Autumn gives 1 only for 2 and
     * 3, so an autumn kick skips the layer.
     */
    private fun winterSlotIndex(idx: Int): Int {
        if (idx == 0) {
            return if (landscapeView.context.seasonState.seasonId == "winter") 0 else -1
        }
        if (idx == 1) {
            return if (landscapeView.context.seasonState.seasonId == "winter") 0 else -1
        }
        if (idx in 2..3) {
            val season = landscapeView.context.seasonState.seasonId
            return when (season) {
                "autumn" -> 1
                "winter" -> 2
                else -> -1
            }
        }
        return -1
    }

    /**
     * Picks the treeAnimNames entry for an action index: kick 0 becomes 4 in autumn and 6 in
     * winter, and mega shake 2 or 3 becomes 5 in autumn and 7 in winter. In any other case the
     * index is used as it is, so 1 always gives shake_apple_tree.
     */
    private fun computeSeasonAnimIndex(idx: Int): Int {
        return when (idx) {
            0 -> when (landscapeView.context.seasonState.seasonId) {
                "autumn" -> 4
                "winter" -> 6
                else -> idx
            }
            2, 3 -> when (landscapeView.context.seasonState.seasonId) {
                "autumn" -> 5
                "winter" -> 7
                else -> idx
            }
            else -> idx
        }
    }

    private fun findSpineObject(): SpineObject {
        return findTreeSpine().spineObject
    }

    /**
     * Undoes what startAnimations registered and hides the extra layer; the safe call skips hiding
     * when no layer exists.
     */
    override fun onHide() {
        super.onHide()
        worldContext.activeEvents.remove("tree_shake")
        taskQueue.removeListener(this)
        getOptionalSpineObject()?.setVisible(false)
    }

    /**
     * Bridges the listener interface to the typed overload; the cast throws for anything that is
     * not an EventBus.Event.
     */
    override fun onEvent(event: Any) {
        onEvent(event as EventBus.Event)
    }

    fun onEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            // Rain changes nothing once grandpa is entering home or has finished. Otherwise the
            // running command is interrupted and the umbrella walk is queued. started is not set
            // on this path.
            if (listOf(GrandpaActor.HomeEnterState::class, FinishState::class).contains(commandQueue.currentType())) {
                return
            }
            commandQueue.interrupt()
            enqueue(UmbrellaOpenState())
            enqueue(SpawnAction(2))
            enqueue(UmbrellaCloseState())
            enqueue(WaitDoorState())
            enqueue(createEnterHomeCommand())
            enqueue(FinishState())
        }
    }

    /**
     * Every name in animNames resolves to rotation/0 when animate is true and to null otherwise;
     * any other name falls back to the base class.
     */
    override fun resolveWalkAnim(walkAnim: String, animate: Boolean): String? {
        if (walkAnim in animNames) {
            return if (animate) "rotation/0" else null
        }
        return super.resolveWalkAnim(walkAnim, animate)
    }

    private fun getOptionalSpineObject(): SpineObject? {
        return treeSpine?.spineObject
    }

    /**
     * The cast throws when the container has no SpineActor named tree_spn, so every caller of
     * findSpineObject needs that child to exist.
     */
    private fun findTreeSpine(): SpineActor {
        return this.pixiContainer.getChildByName("tree_spn") as SpineActor
    }

    /**
     * Juggling (3) and eating (8) start with a zero transition instead of the base duration.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (next == animNames[3] || next == animNames[8]) {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun updateAlpha(dt: Long) {
        super.updateAlpha(dt)
        // dt is converted from milliseconds, so alpha drops by 1/12 per second: starting at 1 it
        // reaches 0 after 12 s, and dt = 500 lowers it by about 0.042.
        val seconds = dt.toFloat() / 1000f
        val spineObject = getOptionalSpineObject()
        // Once grandpa leaves, the extra tree layer slowly fades out
        if (started && spineObject != null) {
            spineObject.setAlpha(spineObject.getAlpha() - seconds / 12.0f)
        }
    }

    /**
     * Queued step that plays one grandpa action by index and, for indices below 3, the matching
     * tree and extra-layer animations.
     */
    inner class TreeAnimAction(private val index: Int) : ScriptCommand() {
        override fun getActionName(): String {
            return "action(" + this.index + ")"
        }

        override fun onStart() {
            val tree = this@GrandpaAppleTree
            // Stop the horizontal movement
            val velocity = tree.movement.velocity
            // Only the x and z velocity components are cleared, from the two components of
            // Point(0f); y keeps its value.
            val zero = Point(0f)
            velocity.values[0] = zero.values[0]
            velocity.values[2] = zero.values[1]
            val treeIndex = tree.adjustSeasonIndex(index)
            // Track 0 plays without looping; origin may be null, so the listener is attached
            // through a safe call.
            val origin = animator.playAnimation(0, tree.animNames[treeIndex], false)
            // The sound listener is picked by the season-adjusted index, so the winter kick (5)
            // shares the kick sound with 0 and the winter mega shake (6) the shake sound with 2.
            if (treeIndex == 1) {
                origin?.setListener { animationState, changedTo, trackEntry, event ->
                    playTreeShakeSound(tree, animationState, changedTo, trackEntry, event)
                }
            } else if (treeIndex == 2 || treeIndex == 6) {
                origin?.setListener { animationState, changedTo, trackEntry, event ->
                    playTreeShake2Sound(tree, animationState, changedTo, trackEntry, event)
                }
            } else if (treeIndex == 0 || treeIndex == 5) {
                origin?.setListener { animationState, changedTo, trackEntry, event ->
                    playKickSound(tree, animationState, changedTo, trackEntry, event)
                }
            }
            // Only kicks and shakes (0, 1, 2) drive the tree. For winter index 0: grandpa plays
            // animNames[5], the tree plays treeAnimNames[6], and slot 0 plays seasonAnimNames[0]
            // on the layer.
            if (this.index < 3) {
                val spineIndex = tree.computeSeasonAnimIndex(this.index)
                val entry =
                    tree.findSpineObject().setAnimation(0, tree.treeAnimNames[spineIndex], false, false)
                entry.setListener { animationState, changedTo, trackEntry, event ->
                    playKick2Sound(tree, animationState, changedTo, trackEntry, event)
                }
                // A negative slot returns before the layer is shown, for example for every summer
                // action or an autumn kick.
                val spineIndex2 = tree.winterSlotIndex(this.index)
                if (spineIndex2 < 0) return
                tree.treeSpine?.setVisible(true)
                val treeActor = tree.treeSpine
                if (treeActor != null) {
                    treeActor.setScale(tree.actor.getScale())
                }
                tree.getOptionalSpineObject()
                    ?.setAnimation(0, tree.seasonAnimNames[spineIndex2], false, false)
            }
        }

        /**
         * Pulls grandpa toward node 8 on each call by multiplying the remaining gap by exp(-2·dt),
         * so dt = 0.5 leaves about 37 percent of it. The z target is the node's second component
         * minus 1, matching the placement in startAnimations.
         */
        override fun updateMovement(dt: Float) {
            val tree = this@GrandpaAppleTree
            val treeNode = tree.nav.getNode(8).position
            tree.actor.setWorldX(
                treeNode.values[0] + (tree.actor.getWorldX() - treeNode.values[0]) *
                    exp((-2f * dt).toDouble()).toFloat()
            )
            tree.actor.setWorldZ(
                treeNode.values[1] - 1f + (tree.actor.getWorldZ() - (treeNode.values[1] - 1f)) *
                    exp((-2f * dt).toDouble()).toFloat()
            )
            val velocity = tree.movement.velocity

            // Velocity decays by a factor of 0.7 on each call instead of being cleared again.
            tree.movement.velocity = Vector3(velocity.values[0] * 0.7f, velocity.values[1] * 0.7f, velocity.values[2] * 0.7f)
            // The command ends on the first call in which returnToIdle reports true.
            finishWhen(dt) { this.returnToIdle(tree) }
            // The extra layer follows grandpa, placed one unit lower in z.
            tree.treeSpine?.setWorldX(tree.actor.getWorldX())
            tree.treeSpine?.setWorldY(tree.actor.getWorldY())
            tree.treeSpine?.setWorldZ(tree.actor.getWorldZ() - 1.0f)
        }

        /**
         * Returns true only when grandpa's track 0 and the tree's track 0 are each complete or
         * empty, and at that moment loops the idle tree animation. A running entry on either track
         * keeps the command alive.
         */
        private fun returnToIdle(tree: GrandpaAppleTree): Boolean {
            val track = tree.spineActor.trackEntries[0]
            val state = tree.findSpineObject().getState().getCurrent(0)
            if (track != null && !track.isComplete()) return false
            if (state != null && !state.isComplete()) return false
            tree.findSpineObject()
                .setAnimation(0, tree.treeAnimNames[8], true, false)
            return true
        }

        private fun playKickSound(
            tree: GrandpaAppleTree,
            animationState: SpineAnimationState?,
            changedTo: Int,
            trackEntry: SpineTrackEntry?,
            event: String?
        ) {
            // Each sound handler plays its file only for changedTo 5 together with event "snd";
            // every other callback is ignored.
            if (changedTo == 5 && event == "snd") {
                val s = tree.pathing.createSound("kick.ogg")
                tree.pathing.play(s)
            }
            return
        }

        private fun playTreeShakeSound(
            tree: GrandpaAppleTree,
            animationState: SpineAnimationState?,
            changedTo: Int,
            trackEntry: SpineTrackEntry?,
            event: String?
        ) {
            if (changedTo == 5 && event == "snd") {
                val s = tree.pathing.createSound("treeshake.ogg")
                tree.pathing.play(s)
            }
            return
        }

        private fun playTreeShake2Sound(
            tree: GrandpaAppleTree,
            animationState: SpineAnimationState?,
            changedTo: Int,
            trackEntry: SpineTrackEntry?,
            event: String?
        ) {
            if (changedTo == 5 && event == "snd") {
                val s = tree.pathing.createSound("treeshake2.ogg")
                tree.pathing.play(s)
            }
            return
        }

        private fun playKick2Sound(
            tree: GrandpaAppleTree,
            animationState: SpineAnimationState?,
            changedTo: Int,
            trackEntry: SpineTrackEntry?,
            event: String?
        ) {
            if (changedTo == 5 && event == "snd") {
                val s = tree.pathing.createSound("kick2.ogg")
                tree.pathing.play(s)
            }
            return
        }
    }

    /**
     * Grandpa plays the same animation as TreeAnimAction(2), but the tree uses this action's own
     * mapping, so outside autumn and winter the tree plays entry 3 instead of 2.
     */
    inner class ShakeMegaAction : ScriptCommand() {
        override fun getActionName(): String {
            return "shakeMega2"
        }

        override fun onStart() {
            val tree = this@GrandpaAppleTree
            // Stop the horizontal movement
            val velocity = tree.movement.velocity
            val zero = Point(0f)
            velocity.values[0] = zero.values[0]
            velocity.values[2] = zero.values[1]
            val shakeIndex =
                tree.adjustSeasonIndex(2)
            animator.playAnimation(0, tree.animNames[shakeIndex], false)
                ?.setListener { animationState, changedTo, trackEntry, event ->
                    playTreeShake2SoundMega(animationState, changedTo, trackEntry, event)
                }
            // Gives the same result as computeSeasonAnimIndex(3).
            val animIndex = when (landscapeView.context.seasonState.seasonId) {
                "autumn" -> 5
                "winter" -> 7
                else -> 3
            }
            val entry =
                tree.findSpineObject().setAnimation(0, tree.treeAnimNames[animIndex], false, false)
            entry.setListener { animationState, changedTo, trackEntry, event ->
                playKick2SoundMega(animationState, changedTo, trackEntry, event)
            }
            // Gives 1 in autumn and 2 in winter. startAnimations queues this action only outside
            // winter, spring and naked, so from there the layer runs only in autumn.
            val spineIndex = tree.winterSlotIndex(2)
            if (spineIndex < 0) return
            tree.treeSpine?.setVisible(true)
            val treeActor = tree.treeSpine
            if (treeActor != null) {
                treeActor.setScale(tree.actor.getScale())
            }
            val treeSpineObject = tree.getOptionalSpineObject()
            if (treeSpineObject != null) {
                treeSpineObject.setAnimation(
                    0,
                    tree.seasonAnimNames[spineIndex],
                    false,
                    false
                )
            }
        }

        /**
         * Same pull toward node 8, velocity decay and layer tracking as in
         * TreeAnimAction.updateMovement.
         */
        override fun updateMovement(dt: Float) {
            val tree = this@GrandpaAppleTree
            val treeNode = tree.nav.getNode(8).position
            tree.actor.setWorldX(
                treeNode.values[0] + (tree.actor.getWorldX() - treeNode.values[0]) *
                    exp((-2f * dt).toDouble()).toFloat()
            )
            tree.actor.setWorldZ(
                treeNode.values[1] - 1f + (tree.actor.getWorldZ() - (treeNode.values[1] - 1f)) *
                    exp((-2f * dt).toDouble()).toFloat()
            )
            val velocity = tree.movement.velocity
            tree.movement.velocity = Vector3(velocity.values[0] * 0.7f, velocity.values[1] * 0.7f, velocity.values[2] * 0.7f)
            finishWhen(dt) { this.returnToIdleAfterShake(tree) }
            tree.treeSpine?.setWorldX(tree.actor.getWorldX())
            tree.treeSpine?.setWorldY(tree.actor.getWorldY())
            tree.treeSpine?.setWorldZ(tree.actor.getWorldZ() - 1.0f)
        }

        /**
         * Same completion rule as TreeAnimAction.returnToIdle: both track 0 entries complete or
         * absent, then the idle tree animation loops.
         */
        private fun returnToIdleAfterShake(tree: GrandpaAppleTree): Boolean {
            val track = tree.spineActor.trackEntries[0]
            val state = tree.findSpineObject().getState().getCurrent(0)
            if (track != null && !track.isComplete()) return false
            if (state != null && !state.isComplete()) return false
            tree.findSpineObject()
                .setAnimation(0, tree.treeAnimNames[8], true, false)
            return true
        }

        /**
         * Uses the outer pathing directly, with the same changedTo 5 and "snd" filter as
         * TreeAnimAction's handlers.
         */
        private fun playKick2SoundMega(
            animationState: SpineAnimationState?,
            changedTo: Int,
            trackEntry: SpineTrackEntry?,
            event: String?
        ) {
            if (changedTo == 5 && event == "snd") {
                val s = pathing.createSound("kick2.ogg")
                pathing.play(s)
            }
            return
        }

        private fun playTreeShake2SoundMega(
            animationState: SpineAnimationState?,
            changedTo: Int,
            trackEntry: SpineTrackEntry?,
            event: String?
        ) {
            if (changedTo == 5 && event == "snd") {
                val s = pathing.createSound("treeshake2.ogg")
                pathing.play(s)
            }
            return
        }
    }

    companion object
}
