/*
 * Holds HomeEnterState, the queue command that takes a human in through the house door. start
 * shows the actor and either runs the actor's own step or plays the actor clip on track 0 with the
 * door clip, adding the pair to the script's pending events. update waits for track 0 to end or be
 * empty, then hides the actor, idles the door when autoClose is on, reports the exit and finishes.
 */
package app.grandpa

import app.state.ScriptCommand
import walk.WalkActor

/** Holder of the going-home command of the human scenes. */
object GrandpaHomeScene {

    /**
     * The actor walks in through the house door: the actor's clip plays on track 0 while the door
     * plays its clip, paired so they stay in step; at the end of the actor's clip it is hidden
     * and exits, and (with auto close) the door goes back to idle. Without animations set, the
     * actor's own enter step (WalkActor.createStep) is used, or its home-out pair.
     */
    class HomeEnterState(private val human: WalkActor) : ScriptCommand() {
        /**
         * Actor clip then door clip; null means the actor's own step or its home-out pair is used.
         */
        private var animations: Pair<String, String>? = null
        private var autoClose = true
        private var interruptible = true

        fun setAutoClose(value: Boolean) {
            autoClose = value
        }

        fun setInterruptible(value: Boolean) {
            interruptible = value
        }

        fun isInterruptible(): Boolean = interruptible

        fun setAnimations(pair: Pair<String, String>) {
            animations = pair
        }

        fun setAnimation(pair: Pair<String, String>) = setAnimations(pair)

        override val type: String
            get() = "homeEnter"

        override fun start() {
            val script = getScript()
            human.isVisible = true
            val pair = animations
            // A step is asked for only when no pair was set; if one exists it runs under this
            // script and start returns without playing clips.
            val step = if (pair == null) human.createStep() else null
            if (step != null) {
                step.script = script
                step.run()
                return
            }
            // Without a set pair, the actor's home-out pair for its facing is used.
            val clips = pair ?: human.getHomeOutAnimations(human.direction)
            val entry = script.trackQueue.createTrackEntry(0, animation.AnimationOptions(clips.first))
            val door = script.getVillageArena().doorController
            // An empty door clip leaves the door alone, and then nothing is paired.
            val doorEntry = if (clips.second.isNotEmpty()) door.play(clips.second, script.getScale()) else null
            if (entry != null && doorEntry != null) script.getPendingEvents().add(Pair(entry, doorEntry))
        }

        override fun update(dt: Float) {
            val entry = trackEntry(0)
            // An empty track 0 counts as done too, so when no clip plays there the command ends on
            // its next update.
            if (entry == null || entry.isComplete()) {
                human.isVisible = false
                if (autoClose) getScript().getVillageArena().doorController.setAnimation("idle", 1f, true)
                human.exited()
                finish()
            }
        }
    }
}
