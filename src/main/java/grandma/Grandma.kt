/*
 * Drives the grandma character in a landscape: it sets up her rig and skins, cycles skins on tap,
 * and, once start() has been called and she is not busy, picks her next activity on each update.
 * chooseAction first tries a play scene with the cat, then taking the milk bowl out or in, then
 * random activities. Each random activity is checked against season, weather, hour and walk
 * advice, and she falls back to idle if none fits. The public start methods queue one named
 * activity. The cow-milking and milk-bowl timestamps in landscape info tie her choices to earlier
 * ones.
 */
package grandma

import advice.WalkAdvisor
import anims.GrandmaAnims
import app.behavior.pets.CatScript
import app.grandpa.GrandmaKnitScene
import location.LocationInfo
import util.MathUtil
import geom.Point
import platform.Platform
import rs.lib.mp.pixi.RsMotionEvent
import app.scene.CatPlayGrandmaScript
import action.ActionContext
import spot.Spot
import time.Clock
import landscape.LandscapeView
import village.SeasonalRegistry
import app.walk.SceneHelper
import app.walk.GoTargetActivity
import walk.WalkActor
import kotlin.math.pow
import kotlin.random.Random

class Grandma(
    view: LandscapeView
) : WalkActor(view) {

    /**
     * Consulted by isScriptAvailable; an activity whose info does not ignore walk advice is
     * rejected while this advises against walking.
     */
    private val walkAdvisor = WalkAdvisor(view)

    override fun doStageAdded() {
        super.doStageAdded()
        // Paired with the removal in doStageRemoved, so the tap handler is attached only while she
        // is on stage.
        onTap.add(::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::onTap)
    }

    /**
     * Sets the names, skeleton file, stand animation, draw layer and the scale, offset and width
     * values the base actor uses.
     */
    init {
        name = "grandma"
        baseName = "grandma"
        atlasName = "grandma"
        skeletonFiles = arrayOf("grandma.skel")
        standAnimation = "walk/0"
        layerIndex = 1
        scale = 0.78124994f
        offsetX = 54.687496f
        offsetY = 17.187498f
        width = 10.937499f
    }

    // Checks the activity's seasonal, weather and time-of-day conditions
    private fun isScriptAvailable(script: GrandmaActivity): Boolean {
        // Every activity needs a registry entry under its scriptId; a missing one throws instead
        // of counting as unavailable.
        val info = SeasonalRegistry.getInstance().get(script.scriptId)
            ?: error("Required value was null.")
        val temperatureRange = info.temperatureRange.min..info.temperatureRange.max
        val apparentRange = info.apparentRange.min..info.apparentRange.max
        val weather = landscape.context.weather
        val hour = Clock.hourOf(landscape.context.moment.localTime)
        val sky = landscape.context.weather.sky
        val coverMode = sky.cover.mode
        val precipitation = sky.precipitation
        // When no apparent temperature is provided, the plain temperature is used instead, so both
        // range checks may test the same reading.
        val apparent = if (weather.apparent.temperature.isProvided) weather.apparent.temperature else weather.temperature
        // All conditions must hold. An empty coverModes list accepts any cover, and a temperature
        // that is not provided passes its range check. Both ends of the hour range are inclusive:
        // with hours 9..17, hour 17 passes and hour 18 fails.
        return info.seasons.contains(landscape.context.seasonModel.season)
            && (info.coverModes.isEmpty() || info.coverModes.contains(coverMode))
            && (!weather.temperature.isProvided || temperatureRange.contains(weather.temperature.value))
            && (!apparent.isProvided || apparentRange.contains(apparent.value))
            && info.hours.let {
                val first = it.first
                val last = it.last
                hour <= last && first <= hour
            }
            && (info.ignoresWalkAdvice || !walkAdvisor.advisesAgainst())
            && (info.allowsPrecipitation || !precipitation.isFalling())
            && (info.allowsSevere || !sky.isSevere())
    }

    override fun onSkeletonLoaded() {
        // Applies the russian skin at load and tints the shadow attachment with the arena's shadow
        // colour.
        spineActor.skeleton.setSkin("russian")
        spineActor.setAttachmentColor("shadow", arena.shadowColor)
        arena.setActorTrace(this, landscape.info.getBoolean("show_actor_trace"))
    }

    override fun onSkinReady() {
        if (skinName == null) {
            // A skin already chosen is kept. Otherwise winter takes priority over location; a
            // west-side location gets american and every other side gets russian.
            skinName = if (landscape.context.seasonModel.season == "winter") {
                "winter"
            } else {
                when (landscape.context.locationInfo.side) {
                    LocationInfo.CompassDirection.WEST -> "american"
                    else -> "russian"
                }
            }
        }
        // Resetting to the setup pose after setSkin resets bones and slots so the new skin's
        // attachments show.
        spineActor.skeleton.setSkin(checkNotNull(skinName))
        spineActor.skeleton.setToSetupPose()
    }

    override fun onUpdate(dt: Float) {
        // Picks her next action only once the arena has started her and while no script holds her.
        if (started && !busy) chooseAction()
    }

    /**
     * Set only by start(); until then onUpdate never chooses an action.
     */
    private var started = false

    // Cycles through the available skins
    private fun onTap(e: RsMotionEvent) {
        // Taps are ignored while the arena is disabled.
        if (!arena.enabled) return
        val skins = getSkinNames()
        // skinIndex starts at 0, so the first tap shows index 1 (swim), and with three names index
        // 2 wraps back to 0.
        skinIndex = (skinIndex + 1) % skins.size
        spineActor.skeleton.setSkin(skins[skinIndex])
        spineActor.skeleton.setToSetupPose()
    }

    private var skinIndex = 0

    /**
     * Both lists hold three names and differ only in the first, which matches the side rule in
     * onSkinReady.
     */
    private fun getSkinNames(): List<String> {
        return if (landscape.context.locationInfo.side == LocationInfo.CompassDirection.WEST) {
            listOf("american", "swim", "winter")
        } else {
            listOf("russian", "swim", "winter")
        }
    }

    private fun createRandomActivity(): GrandmaActivity {
        // Cow milking takes priority when the cow is hidden and more than 43200000 has passed on
        // the clock since cow_milking_timestamp. Otherwise the choice is a coin flip between bench
        // and chores.
        if (!arena.cow.isVisible && Clock.now() - landscapeInfo.getTimestamp("cow_milking_timestamp") > 43200000L) {
            return MilkCowActivity()
        }
        // nextInt(2) yields only 0 or 1, so the else branch is never reached.
        val mood = Random.nextInt(2)
        return when (mood) {
            0 -> GrandmaBenchActivity(0)
            1 -> GrandmaChoresActivity()
            else -> throw Exception("Unknown mood")
        }
    }

    fun startMilking(side: Int) {
        // Once she is free, a showing cow has its script cancelled and is hidden before her
        // milking activity starts.
        runWhenFree { _ ->
            val cow = arena.cow
            if (cow.isVisible) {
                cow.script?.cancel()
                cow.isVisible = false
            }
            val script = MilkCowActivity()
            script.startDirection = side
            startActivity(script)
        }
    }

    /**
     * afterRun is called right after runScript, inside the same runWhenFree block.
     */
    fun startBench(side: Int = 0, afterRun: () -> Unit = {}) {
        runWhenFree { _ ->
            val script = GrandmaBenchActivity(0)
            script.startDirection = side
            runScript(script)
            afterRun()
        }
    }

    fun startBenchWithCat() {
        // She goes to the bench from side 1. Meanwhile the cat, once free, is placed straight on
        // the bench spot at x -20 facing direction 1, keeping its current z.
        startBench(1)
        val cat = arena.cat
        cat.runWhenFree {
            cat.runScript(CatScript {
                cat.setDirection(1)
                cat.spot = Spot.SpotType.BENCH
                cat.setWorldPositionXZ(Point(-20f, cat.worldPosition.z))
                cat.applyPosition()
            })
        }
    }

    fun startChores(side: Int) {
        runWhenFree { _ ->
            val script = GrandmaChoresActivity()
            script.startDirection = side
            runScript(script)
        }
    }

    fun startKnitting(side: Int) {
        // stop() halts her current script before the knit activity label is set; the block passed
        // to runScript clears that label.
        runWhenFree {
            stop()
            setActivity("activity_knit")
            val script = GoTargetActivity(GrandmaKnitScene.KnitStep())
            script.startDirection = side
            runScript(script) {
                clearActivity()
            }
        }
    }

    fun startExtraScript() {
        // Unlike the other start methods, this one does not wait through runWhenFree.
        runScript(GrandmaExtraScript())
    }

    fun chooseAction() {
        // Returns at once after disposal so no script starts on a disposed actor.
        if (isDisposed) return
        val now = Clock.now()
        val cat = arena.cat
        // When the cat is in the tree, half the time she tries to play with it. currentInteraction
        // is set before canJoin is checked, and the script's finish callback clears it.
        if (cat.spot == Spot.SpotType.TREE && Random.nextFloat() < 0.5f) {
            val scene = CatPlayGrandmaScript(this, cat)
            currentInteraction = scene
            if (cat.canJoin(scene.sceneId)) {
                val id = scene.sceneId
                val script = GoTargetActivity(scene.GrandmaPart())
                script.onFinishCallback = {
                    currentInteraction = null
                }
                startInteraction(id, script)
                return
            }
        }
        val isBowlOut = arena.milkBowl.isOut()
        // With the bowl in, there is a 1 in 8 chance she takes it out, and the take-out time is
        // recorded first.
        if (!isBowlOut && Random.nextInt(8) == 0) {
            landscapeInfo.setGmtTimestamp("milk_bowl_takeout_timestamp")
            startActivity(MilkBowlActivity("take_out"))
            return
        }
        // A bowl that is out and not busy is taken in once more than 900000 has passed since
        // take-out, or as soon as it has no milk; the take-out timestamp is reset along with it.
        if (isBowlOut && !arena.milkBowl.isBusy()
            && (now - landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") > 900000L || !arena.milkBowl.hasMilk())
        ) {
            landscapeInfo.resetTimestamp("milk_bowl_takeout_timestamp")
            startActivity(MilkBowlActivity("take_in"))
            return
        }
        // Try random activities until one fits the current conditions
        var attempts = 64
        // Each draw is independent and up to 64 are made; if none passes isScriptAvailable, she
        // plays idle.
        while (attempts-- > 0) {
            val activity = createRandomActivity()
            if (isScriptAvailable(activity)) {
                startActivity(activity)
                return
            }
            // A rejected activity is cancelled only if it has already started.
            if (activity.isStarted) {
                activity.cancel()
            }
        }
        playIdle()
    }

    fun start() {
        started = true
        // Puts the bowl back out if it was taken out no more than 900000 ago on the clock.
        if (Clock.now() - landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") <= 900000L) {
            arena.milkBowl.placeOut()
        }
        playIdle()
    }

    fun isInActiveState(): Boolean {
        // True only while a bench or chores activity is in its ActiveState; any other script, or
        // none, gives false.
        val script = script ?: return false
        if (script is GrandmaBenchActivity
            && listOf(GrandmaBenchActivity.ActiveState::class).contains(script.stateMachine.currentStateClass)
        ) {
            return true
        }
        return script is GrandmaChoresActivity
            && listOf(GrandmaChoresActivity.ActiveState::class).contains(script.stateMachine.currentStateClass)
    }

    override fun getHomeOutAnimations(side: Int): Pair<String, String> {
        // Side 1 picks the second home-out animation and every other side the first; the second
        // value names the door animation.
        val s = GrandmaAnims.homeOutAnims()[if (side != 1) 0 else 1]
        return Pair(s, "grandma/open_home_out")
    }

    override fun getAnimationLength(animName: String): Float {
        if (animName == "walk/end") {
            // The length of walk/end is derived from the movement offset of whichever end clip
            // exists, tried in the order walk/end, walk/end_left, walk/end_right. Speed falls from
            // walkSpeed at 0 to 0 at 0.6, and the result is multiplied by 4.
            val curve = MathUtil.curve(Point(0f, walkSpeed), Point(0.6f, 0f))
            var name = animName
            if (!spineActor.state.hasAnimation(name)) {
                name = "walk/end_left"
            }
            if (!spineActor.state.hasAnimation(name)) {
                name = "walk/end_right"
            }
            val durationFactor = 4f
            return computeAnimOffset(name, walkSpeed * approachFactor, curve) * durationFactor
        }
        return super.getAnimationLength(animName)
    }

    override fun doScriptFinish(script: ActionContext) {
        // Already finished scripts are skipped. Otherwise she goes idle unless the platform is
        // paused, in test mode or in demo.
        if (script.finished) return
        // Reaching here before her skeleton has loaded is treated as an error.
        if (!isLoaded) error("$name is not loaded")
        val paused = Platform.pauseSwitch.value
        if (!paused && !Platform.isTestMode && !Platform.isDemo) {
            playIdle()
        }
    }

    override fun createStep(): SceneHelper.Step {
        // The step produced for this actor is the home-entry step below.
        return OpenHomeIn()
    }

    /**
     * Faces her in direction 1, plays her home-in animation on track 0 alongside the door
     * animation, and pairs both entries in pendingEvents when both started, then sets the door to
     * idle.
     */
    inner class OpenHomeIn : SceneHelper.Step() {
        init {
            addTrack(Pair(GrandmaAnims.homeInAnims()[0], "grandma/open_home_in"))
        }

        override fun run() {
            this@Grandma.setDirection(1)
            val track = track ?: error("Required value was null.")
            mixDuration = 1f
            val trackEntry = script.getTrackQueue().play(0, track.first, false)
            val slotEntry = arena.getDoorController().play(track.second, script.scale)
            if (trackEntry != null && slotEntry != null) {
                script.pendingEvents.add(Pair(trackEntry, slotEntry))
            }
            arena.getDoorController().setAnimation("idle", 1f, true)
        }
    }

    override fun getMovementOffset(name: String, f: Float): Float {
        // Progress is clamped to 0..1. For walk/start the offset is walkSpeed times the square
        // root of a smoothstep over 0.45 and 1, so a ratio of 0.25 gives half walkSpeed. For the
        // end clips it falls linearly with a smoothstep over 0 and 0.6 from walkSpeed to 0, so a
        // ratio of 0.5 gives half walkSpeed.
        val progress = f.coerceIn(0f, 1f)
        val startSpeed = walkSpeed
        val endSpeed = 0f

        return when (name) {
            "walk/start" -> {
                val ratio = MathUtil.smoothStep(progress, 0.45f, 1f)
                -(endSpeed - startSpeed) * ratio.pow(0.5f)
            }

            "walk/end",
            "walk/end_right",
            "walk/end_left" -> {
                val ratio = MathUtil.smoothStep(progress, 0f, 0.6f)
                startSpeed + (endSpeed - startSpeed) * ratio
            }

            else -> super.getMovementOffset(name, f)
        }
    }

    /**
     * UInt overloads convert and delegate; values above Int.MAX_VALUE wrap to negative in toInt.
     */
    fun startMilking(side: UInt) = startMilking(side.toInt())

    fun startKnitting(side: UInt) = startKnitting(side.toInt())

    fun startDebugScript() = startExtraScript()

    /**
     * Runs the same choice logic as the update loop, without checking started or busy.
     */
    fun startRandomScript() = chooseAction()

    fun startTest() {
        // Runs the testbed script once she is free.
        runWhenFree { runScript(GrandmaTestbed()) }
    }

    /** Sits down on the bench to pose with [flags]; [afterStart] runs once her script is on. */
    fun startMona(flags: UInt, afterStart: () -> Unit) {
        runWhenFree {
            val script = GrandmaBenchActivity(0)
            // The flags are set on the bench script before it runs, and afterStart follows
            // runScript in the same block.
            script.setFlags(flags.toInt())
            runScript(script)
            afterStart()
        }
    }

    /** Sets the mode flags of the script she runs now. */
    fun applyFlags(flags: Int) {
        // Does nothing when no script is running.
        script?.setFlags(flags)
    }

    companion object
}
