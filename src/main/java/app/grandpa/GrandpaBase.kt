/*
 * Provides the shared base for grandpa's scene scripts. Construction turns off movement inertia
 * and sets the speed factor to 0.6, and onScriptPrepared fetches the nav graph and registers move
 * callbacks. The overridden animation hooks decide which clips count as movement, how transitions
 * blend and which base animations are accepted. The inner commands each make the actor visible,
 * play one clip on track 0 and advance through track checks. Activity builds a generic outing on
 * top: doStart queues the trip to a spot, and onReset keeps adding loop clips until time or rain
 * ends it, then queues the way home once.
 */
package app.grandpa

import app.state.AnimationCommand
import app.state.FinishState
import app.state.ScriptCommand
import app.state.SpawnAction
import app.state.WaitDoorState
import app.walk.SceneHelper
import grandma.Grandma
import spine.SpineActor
import routine.GrandpaState
import routine.SwimAnimations

abstract class GrandpaBase(id: String) : SceneHelper(id) {
    private fun getUmbrellaVisual(): SpineActor = worldContext.getUmbrella()

    init {
        getMover().setInertiaMode(SpineActor.InertiaMode.NO_INERTIA)
        setSpeedFactor(0.6f)
    }

    protected fun playUmbrellaAnimation() {
        playSlotAnimation("umbrella", "animation", 1f)
    }

    private fun ignoreMoveStart(actor: SpineActor) {
    }

    private fun ignoreMoveEnd(actor: SpineActor) {
    }

    private fun getGrandma(): Grandma = worldContext.getGrandma()

    override fun onScriptPrepared() {
        super.onScriptPrepared()
        // The nav graph is set here too, so scenes that read it before super.doStart() find it.
        nav = getVillageArena().getNavGraph()
        // Both callbacks do nothing
        getUmbrellaVisual().setOnMove { actor -> ignoreMoveStart(actor) }
        getGrandma().setOnMove { actor -> ignoreMoveEnd(actor) }
    }

    /**
     * Returns the union of super's set, every swim clip name and five extra clips, so duplicates
     * collapse into one entry.
     */
    override fun getMoveAnimationNames(): Set<String> {
        return super.getMoveAnimationNames() + SwimAnimations.getNames() +
            setOf("run/run", "umbrella/start_left", "umbrella/end_left", "joy/joy_jump", "stretch")
    }

    /**
     * Runs after super's disposal and hides the umbrella visual and attachment, so an umbrella
     * opened by UmbrellaOpenState does not outlive the script.
     */
    override fun doDispose() {
        super.doDispose()
        getUmbrellaVisual().setVisible(false)
        getAttachments().detach("umbrella")
    }

    /**
     * Any name starting with "home" is refused, for example "home_idle" gives false; all other
     * names are left to super.
     */
    override fun acceptsBaseAnimation(baseAnim: String): Boolean {
        if (baseAnim.startsWith("home")) {
            return false
        }
        return super.acceptsBaseAnimation(baseAnim)
    }

    /**
     * This is an unchecked cast, so it throws ClassCastException if the actor is not a
     * GrandpaActor.
     */
    fun getGrandpa(): GrandpaActor = getActor() as GrandpaActor

    protected fun getGrandpaState(): GrandpaState = getGrandpa().getState()

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Closing the umbrella cuts in with no blend at all; every other pair uses super's
        // duration.
        if (next == "umbrella/end_left") {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    /**
     * From "swimming/get_out_of_water" or any swim clip, going to "walk/0" inserts "walk/start"
     * first. Any other next clip returns null without consulting super.
     */
    override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        if (cur == "swimming/get_out_of_water") {
            return if (next == "walk/0") arrayOf("walk/start") else null
        }
        if (cur in SwimAnimations.getNames()) {
            return if (next == "walk/0") arrayOf("walk/start") else null
        }
        return super.getTransitionAnimations(cur, next)
    }

    inner class UmbrellaOpenState : ScriptCommand() {
        override val name: String = "umbrellaOpen"

        override fun tick(progress: Float) {
            // The umbrella attachment is added from the track-0 event check during
            // "umbrella/start_left", not at start.
            checkTrackEvent(0, progress) { openUmbrella(this@GrandpaBase) }
        }

        override fun start() {
            getActor().setVisible(true)
            getTrackQueue().playTrack(0, "umbrella/start_left", false)
        }

        private fun openUmbrella(script: GrandpaBase) {
            script.getAttachments().attach(0, 0, "umbrella", null, 0f, 0.93f)
        }
    }

    companion object {
        val HEAD_ANIMATIONS = arrayOf(
            "head_3_2",
            "head_face",
            "head_face_back",
            "head_profil",
            "man_0006_ear",
            "man_0006_face",
            "man_0007_hare",
            "man_0008_head_shadow",
            "man_0009_head_back"
        )

        val NAKED_ANIMATIONS = arrayOf(
            "naked_flowers",
            "naked_gray",
            "naked_strip"
        )
    }

    inner class StretchState : ScriptCommand() {
        override val name: String = "stretch"

        override fun tick(progress: Float) {
            checkTrackEnd(0, progress)
        }

        override fun start() {
            getActor().setVisible(true)
            getTrackQueue().playTrack(0, "stretch", false)
        }
    }

    inner class UmbrellaCloseState : ScriptCommand() {
        override val name: String = "umbrellaClose"

        override fun tick(progress: Float) {
            checkTrackEnd(0, progress)
        }

        override fun start() {
            getActor().setVisible(true)
            // The umbrella is detached when the closing clip begins, and getTransitionDuration
            // gives this clip a zero blend.
            getAttachments().detach("umbrella")
            getTrackQueue().playTrack(0, "umbrella/end_left", false)
        }
    }

    /**
     * The scene of an activity that has no scene of its own ("axe", "ski", "swim", ...): grandpa leaves the
     * house (flag 1: is placed at the spot), walks to the activity's spot, plays "<activity>/start", a few
     * "<activity>/loop" clips while it keeps dry (up to 60 s) and "<activity>/finish", then goes home.
     */
    open class Activity(val activity: String) : GrandpaBase("grandpa_$activity") {
        /**
         * Set when the wrap-up is queued, so later onReset calls add nothing more.
         */
        private var done = false

        override fun doStart() {
            super.doStart()
            // An activity missing from SPOTS falls back to node 3; for example "ski" goes to node
            // 24 and "fishing" goes to node 3.
            val node = SPOTS[activity] ?: 3
            // With flag 1 he is placed straight at the spot. Otherwise he leaves home, stretches
            // first in the morning and then walks there. The start clip follows in both cases.
            if (hasFlag(1)) {
                setPositionToNode(node)
            } else {
                exitHome(1)
                if (getGrandpaState().isMorning()) enqueue(StretchState())
                enqueue(SpawnAction(node))
            }
            enqueue(AnimationCommand("$activity/start"))
        }

        /** Called once the finish clip has played, before he walks home. */
        protected open fun onActivityDone() {}

        override fun onReset() {
            // Each call adds one more loop clip while elapsed time is under 60 s and "rain" is not
            // set. At 59.9 s with no rain another loop is queued; at 60 s, or as soon as rain is
            // set, the finish sequence is queued once instead.
            if (done) return
            if (getElapsedTime() < 60f && !getSceneTimeline().isSet("rain")) {
                enqueue(AnimationCommand("$activity/loop"))
                return
            }
            done = true
            enqueue(AnimationCommand("$activity/finish"))
            addCallback { onActivityDone() }
            // After the finish clip and the callback, he goes to node 2, waits for the door and
            // enters the house before the scene finishes.
            enqueue(SpawnAction(2))
            enqueue(WaitDoorState())
            enqueue(createHomeEnterState())
            enqueue(FinishState())
        }

        companion object {
            /** Where each activity is done (nav node); others at node 3. */
            val SPOTS = mapOf("duck" to 18, "swim" to 18, "skating" to 18, "snowman" to 8, "yoga" to 8, "axe" to 36,
                "mushroom" to 20, "scythe" to 20, "ski" to 24, "sunbathe" to 34, "thinking" to 34)
        }
    }
}
