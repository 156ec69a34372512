/*
 * Runs grandpa's fishing scene. doStart switches to the fisherman skeleton, brings him to node 18
 * and queues either the start clip or, for a golden fish, an immediate catch. Each onReset picks
 * the next step at random (idle, dozing, a garbage catch or a fish catch) until 180 s have passed,
 * then queues the wrap-up from addFishingStates. A listener on "interaction_request" lets a
 * FishingBehavior sender mark a request and get an answer; finish and onAIStopped use that mark to
 * turn a duet's end into the same wrap-up. Fish and glare slot colours are reset on every state
 * change and driven per frame while a gold fish is caught.
 */
package app.grandpa

import app.behavior.pets.FishingBehavior
import app.state.FinishState
import app.state.MoveAction
import app.state.PlayAnimationCommand
import app.state.ScriptCommand
import app.state.WaitDoorState
import events.EventBus
import color.ColorTransform
import graphics.WaveUtil
import kotlin.random.Random
import util.MathUtil
import math.RgbaColor
import platform.Platform
import village.LandscapeScript

class GrandpaFishing : GrandpaBase("grandpa_fishing"), EventBus.EventListener {
    /**
     * Read as "goldenFish" in doStart and FishingSuccessState, so it must be set through
     * setFishKind before the script starts.
     */
    private var fishKind: String? = null
    /**
     * Ensures the forced gold fish is caught only on the first FishingSuccessState of this script.
     */
    private var goldenFishCaught = false
    /**
     * Set by a FishingBehavior request; it keeps him asleep in onReset and redirects finish into
     * the wrap-up.
     */
    private var interactionRequested = false
    private var fishAlpha = 1f
    private var glareAlpha = 1f

    /**
     * Wrap-up sequence: finish clip, move to point 2, wait for the door, go in, wait 4 s, then finish.
     */
    private fun addFishingStates() {
        add(StopFishingState())
        add(MoveAction(2, MoveAction.Mode.MOVE))
        add(WaitDoorState())
        add(createHomeEnterState())
        val waitCommand = createWaitCommand()
        waitCommand.setDuration(4.0f)
        add(waitCommand)
        add(FinishState())
    }

    private fun finishFishingSleep() {
        // Removing the "fishing_sleep" task is what makes later onReset calls stop treating him as
        // asleep.
        getTaskQueue().remove("fishing_sleep")
        playScriptAnimation("fishing_sleep_end")
    }

    private var caughtFishName: String = ""

    private fun applyFishAlpha(alpha: Float) {
        this.fishAlpha = alpha
        // The alpha is written as the fourth of eight values for the "fish" slot, with the other
        // seven values fixed.
        getSpineObject().setSlotColorTransform(
            "fish",
            floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)
        )
    }

    private fun applyGlareAlpha(alpha: Float) {
        this.glareAlpha = alpha
        // The same alpha goes to every slot in GARBAGE_ITEMS.
        for (name in GARBAGE_ITEMS) {
            getSpineObject().setSlotColorTransform(
                name,
                floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)
            )
        }
    }

    private fun startFishingSleep() {
        getTaskQueue().post(AppearAction("fishing_sleep"))
        playScriptAnimation("fishing_sleep_start")
    }

    override fun onReset() {
        // Once 180 s have passed, the "fishing" task posted in doStart is removed and the wrap-up
        // is queued instead of another step.
        if (getElapsedTime() > 180.0f) {
            getTaskQueue().remove("fishing")
            addFishingStates()
            return
        }
        if (getTaskQueue().contains("fishing_sleep")) {
            // While asleep he keeps sleeping if a request is pending, or with a 0.8 chance.
            // Otherwise he wakes and falls through to pick a new step in the same call.
            if (interactionRequested || Random.nextFloat() < 0.8f) {
                add(SleepIdleState())
                return
            }
            finishFishingSleep()
        }
        // Each check draws a new random number
        if (Random.nextFloat() < 0.7f) {
            add(PlayAnimationCommand("fishing_idle"))
            return
        }
        if (Random.nextFloat() < 0.4f) {
            startFishingSleep()
            return
        }
        if (Random.nextFloat() < 0.3f) {
            if (Random.nextFloat() < 0.3f) {
                add(FishingFailState("fishing_fail_cola"))
            } else {
                add(FishingFailState("fishing_fail"))
            }
            return
        }
        add(FishingSuccessState())
    }

    fun getFishKind(): String? = this.fishKind

    override fun doDetach() {
        // This removes the listener that doAttach registers, so the two calls must stay paired.
        getTaskQueue().removeListener(this)
    }

    override fun onEvent(e: Any) {
        // Any event that is not an EventBus.Event throws ClassCastException here.
        onInteractionEvent(e as EventBus.Event)
    }

    override fun doAttach() {
        getTaskQueue().addListener("interaction_request", this)
    }

    fun onInteractionEvent(e: EventBus.Event) {
        if (e.type != "interaction_request") {
            return
        }
        // A null sender throws IllegalStateException. Only FishingBehavior senders are answered,
        // and they are only valid while he sleeps, because the check throws otherwise.
        val sender = checkNotNull(e.sender)
        if (sender is FishingBehavior) {
            this.interactionRequested = true
            check(getTaskQueue().contains("fishing_sleep"))
            // The response carries this script and the value 1 back to the requester.
            getTaskQueue().post(EventBus.Event("interaction_response", this, 1))
        }
    }

    override fun doStart() {
        super.doStart()
        getGrandpa().setDirection(2)
        getGrandpa().setSkeleton("fisherman")
        // This "fishing" task is the one onReset and finish remove before the wrap-up.
        getTaskQueue().post(AppearAction("fishing"))
        // A golden-fish scene or flag 1 places him at node 18 directly; otherwise he walks there
        // via node 3.
        if (hasFlag(1) || this.fishKind == "goldenFish") {
            placeAt(18)
        } else {
            moveToStart()
            add(MoveAction(3, MoveAction.Mode.MOVE))
            add(MoveAction(18, MoveAction.Mode.MOVE))
        }
        if (this.fishKind == "goldenFish") {
            add(FishingSuccessState())
        } else {
            add(StartFishingState())
        }
    }

    fun setFishKind(kind: String?) {
        this.fishKind = kind
    }

    /**
     * No base animation is accepted for this script.
     */
    override fun acceptsBaseAnimation(baseAnim: String): Boolean = false

    override fun onStateChanged(v: ScriptCommand) {
        // Before every new command the fish and garbage slots get alpha 0 and both glare
        // attachments are cleared, so one state's visuals never carry into the next.
        applyFishAlpha(0f)
        applyGlareAlpha(0f)
        getSpineObject().setAttachment("glare", "")
        getSpineObject().setAttachment("glare_in_bucket", "")
        super.onStateChanged(v)
    }

    /**
     * The cat's busted duet (app.scene.FishingSleepScript) ends his part with a FinishState while
     * he is still at the water: the scene goes on with its wrap-up instead, so it ends with him home.
     */
    override fun finish() {
        // The flag is cleared first so that a later finish call ends the script normally. The
        // current command is started directly because finish is being skipped.
        if (interactionRequested && getAiFunction() != null && !isCancelled) {
            interactionRequested = false
            extractAI()
            getTaskQueue().remove("fishing")
            addFishingStates()
            commandQueue.startCurrentCommand()
            return
        }
        super.finish()
    }

    /** The duet that answered the cat's request lets him go (whichever part ended it): the request is over. */
    override fun onAIStopped() {
        interactionRequested = false
    }

    override fun doFinish() {
        // The skeleton is reset to null after super's finish, undoing the "fisherman" skeleton set
        // in doStart.
        super.doFinish()
        getGrandpa().setSkeleton(null)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Blends into "fishing_start" and from "fishing_finish" to "walk_normal" take 0.9 each.
        // Only the exact name "fishing_fail" cuts in with no blend, so "fishing_fail_cola" uses
        // super's duration.
        if (next == "fishing_start") {
            return 0.9f
        }
        if (cur == "fishing_finish" && next == "walk_normal") {
            return 0.9f
        }
        if (next == "fishing_fail") {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    inner class FishingFailState(private val failAnimation: String) : PlayAnimationCommand(failAnimation) {
        override val name: String = "fishingFail"

        override fun start() {
            super.start()
            // The cola clip always shows "cola"; the plain fail clip draws from BANKA_ITEMS, which
            // can also yield "cola". Both GARBAGE_ITEMS slots show the same item.
            val itemName = if (failAnimation == "fishing_fail_cola") {
                "cola"
            } else {
                BANKA_ITEMS.random(Random)
            }
            for (name in GARBAGE_ITEMS) {
                getSpineObject().setAttachment(name, itemName)
            }
            applyGlareAlpha(1f)
            applyGlareAlpha(-1f)
        }
    }

    inner class FishingSuccessState : ScriptCommand() {
        /**
         * This removes the "fishing_success" task that start posts.
         */
        override fun finish() {
            super.finish()
            getTaskQueue().remove("fishing_success")
        }

        override val name: String = "fishingSuccess"

        override fun tick(progress: Float) {
            // Only a gold fish gets this per-frame glow. Since FISH_ITEMS includes "gold_fish", a
            // random catch can take this path even when fishKind is not "goldenFish".
            if (caughtFishName == "gold_fish") {
                // Frame 293 of the 30 fps animation
                val glarePeakTime = 293 / 30.0f
                // This throws IllegalStateException if track 0 holds no entry.
                val trackEntry = checkNotNull(getSpineActor().getTrackEntries()[0])
                val glareAlpha = WaveUtil.pulse(getElapsedTime(), 60.0f, 0.5f)
                val colorTransform = ColorTransform.copy(getSpineObject().requestColorTransform())
                getLandscapeView().getLight().applyLight(colorTransform, getActor().distanceMeters, "light")
                val fishTransform = ColorTransform.multiply(colorTransform, RgbaColor(1f, 1f, 1f, glareAlpha))
                val currentTime = trackEntry.trackTime
                if (currentTime < glarePeakTime) {
                    val glareTransform = ColorTransform.multiply(fishTransform, RgbaColor(1f, 1f, 1f, 0.75f))
                    getSpineObject().setSlotColorTransform("fish", fishTransform, true)
                    getSpineObject().setSlotColorTransform("glare", glareTransform, true)
                    getSpineObject().setSlotColorTransform("glare_in_bucket", ColorTransform.create(0f))
                    getSpineObject().setSlotColorTransform("fish_in_bucket", ColorTransform.create(-1f))
                } else {
                    val t = MathUtil.fade(currentTime, trackEntry.trackDuration, glarePeakTime)
                    val glareInBucketTransform = ColorTransform.multiply(fishTransform, RgbaColor(1f, 1f, 1f, t * 0.75f))
                    getSpineObject().setSlotColorTransform("fish_in_bucket", fishTransform, true)
                    getSpineObject().setSlotColorTransform("glare", ColorTransform.create(0f))
                    getSpineObject().setSlotColorTransform("glare_in_bucket", glareInBucketTransform, true)
                    applyFishAlpha(-1f)
                }
                if (!Platform.isLowEnd) {
                    // On devices that are not low-end, a warm light shaft bumps between 6.4 s and
                    // about 14.97 s of track time. Its RGB values are weighted by their alpha
                    // (glow × shaft × 0.5) and added to the first three entries of the whole
                    // object's colour transform.
                    val lightShaftT = MathUtil.bump(192 / 30.0f, 449 / 30.0f, currentTime)
                    val requestColorTransform = getSpineObject().requestColorTransform()
                    val lightColor = RgbaColor(1f, 0.9f, 0.3f, glareAlpha * lightShaftT * 0.5f)
                    getLandscapeView().getLight().applyLight(requestColorTransform, getActor().distanceMeters, "ground")
                    requestColorTransform[0] += lightColor.values[0] * lightColor.values[3]
                    requestColorTransform[1] += lightColor.values[1] * lightColor.values[3]
                    requestColorTransform[2] += lightColor.values[2] * lightColor.values[3]
                    getSpineObject().applyColorTransform()
                }
            } else {
                // For any other fish, both glare slots and the bucket fish get fixed transforms
                // every frame.
                getSpineObject().setSlotColorTransform("glare", ColorTransform.create(0f), true)
                getSpineObject().setSlotColorTransform("glare_in_bucket", ColorTransform.create(0f))
                getSpineObject().setSlotColorTransform("fish_in_bucket", ColorTransform.create(-1f))
            }
            checkTrackEnd(0, progress)
        }

        override fun start() {
            getTaskQueue().post(AppearAction("fishing_success"))
            val trackEntry = getTrackQueue().setTrackAnimation(0, "fishing_success", false, false)
            // The random draw happens first. Only the first golden-fish catch overrides it with
            // "gold_fish" and jumps the track to 110/30 ≈ 3.67 s.
            caughtFishName = FISH_ITEMS.random(Random)
            if (this@GrandpaFishing.getFishKind() == "goldenFish" && !goldenFishCaught) {
                caughtFishName = "gold_fish"
                goldenFishCaught = true
                // Frame 110 of the 30 fps animation
                checkNotNull(trackEntry).trackTime = 110 / 30.0f
            }
            getSpineObject().setAttachment("fish", caughtFishName)
            // The glow image is attached to both glare slots only for a gold fish; otherwise both
            // are cleared.
            if (caughtFishName == "gold_fish") {
                getSpineObject().setAttachment("glare", "fx_0003_glare_1")
                getSpineObject().setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                getSpineObject().setAttachment("glare", "")
                getSpineObject().setAttachment("glare_in_bucket", "")
            }
            applyFishAlpha(1f)
            applyFishAlpha(-1f)
        }
    }

    inner class SleepIdleState : PlayAnimationCommand("fishing_sleep_idle") {
        override val name: String = "fishing_sleep_idle"

        override fun start() {
            // The snore sound starts before the sleep clip itself.
            getSoundPlayer().play("snore.ogg")
            super.start()
        }
    }

    inner class StartFishingState : PlayAnimationCommand("fishing_start") {
        override val name: String = "startFishing"

        override fun start() {
            // He turns to direction 2 before the start clip, matching doStart.
            setDirection(2)
            super.start()
        }
    }

    inner class StopFishingState : PlayAnimationCommand("fishing_finish") {
        override val name: String = "stopFishing"

        override fun tick(progress: Float) {
            // When the finish clip's track-0 event fires he turns to direction 1, before
            // MoveAction sends him to node 2.
            checkTrackEvent(0, progress) { stopFishingAction(this@GrandpaFishing) }
        }

        override fun start() {
            setDirection(2)
            super.start()
        }

        private fun stopFishingAction(script: GrandpaFishing) {
            script.setDirection(1)
        }
    }

    companion object {
        val FISH_ITEMS: List<String> = listOf(
            "fish_1",
            "fish_2",
            "fish_3",
            "gold_fish"
        )

        val BANKA_ITEMS: List<String> = listOf(
            "banka",
            "boot",
            "cola"
        )

        /**
         * These are the slot names that FishingFailState fills with an item and whose alpha
         * applyGlareAlpha sets.
         */
        val GARBAGE_ITEMS: List<String> = listOf(
            "garbage",
            "garbage2"
        )
    }
}
