/*
 * Grandpa actor: a walking human whose onUpdate drives his day. Each frame it advances his
 * condition, cancels the running day scene when something waits for him, counts down to the next
 * pick while his day is on and he is not busy, and moves carried actors onto him. Day scenes come
 * from a fixed list filtered by SeasonalRegistry for season, hour, temperature and precipitation.
 * Event starts all go through whenFree before the scene runs. Outfit skin, hidden layers and
 * carried actors are state of their own.
 */
package app.grandpa

import app.scene.DualActorScript
import app.scene.MonaLisaArtist
import grandma.Grandma
import grandma.GrandmaBench
import landscape.LandscapeView
import mood.Mood
import routine.GrandpaState
import spine.SpineActor
import village.Human
import village.LandscapeScript
import time.Clock
import village.SeasonalRegistry
import walk.WalkActor

/**
 * The grandpa actor: his condition over the day, the outfit skeleton, a carried actor (the dog on
 * his arm) and the start methods the arena's special events call, each running one grandpa scene
 * once the actor is free.
 */
open class GrandpaActor(view: LandscapeView) : WalkActor(view) {
    override val humanType: Human = Human.GRANDPA

    /**
     * The hour is read through a lambda, so each read sees the current local time, not the hour at
     * construction.
     */
    private val state = GrandpaState { Clock.hourOf(landscape.context.moment.localTime) }

    fun getState(): GrandpaState = state

    init {
        name = "grandpa"
        baseName = "grandpa"
        atlasName = "grandpa"
        skeletonFiles = arrayOf("grandpa.skel")
        standAnimation = "walk/0"
    }

    /** The outfit skeleton ("fisherman", ...); null goes back to the plain one. */
    var outfit: String? = null
        private set

    /**
     * Unloaded, only the name is recorded; loaded, the skin switches at once, with null falling
     * back to skinName and then "default".
     */
    fun setSkeleton(name: String?) {
        outfit = name
        if (isLoaded) spineObject.skeleton.setSkin(name ?: skinName ?: "default")
    }

    private val hiddenLayers = mutableSetOf<String>()

    /** Hides the body layer [name] (flowers of the naked outfit, ...). */
    fun removeFlowers(name: String) {
        hiddenLayers.add(name)
        removeAttachment(name)
    }

    /**
     * Clears hidden layers and attachments and frees his hands; carried actors stay attached.
     */
    fun removeAll() {
        hiddenLayers.clear()
        attachments.clear()
        setHandsBusy(false)
    }

    /** Places the grandpa beside [other], [dx] along x and [dz] along z. */
    fun setPosition(other: SpineActor, dx: Float, dz: Float) {
        worldX = other.worldX + dx
        worldZ = other.worldZ + dz
    }

    /** Turns towards [other]. */
    fun lookAt(other: SpineActor) {
        // Another actor at x 100 with grandpa at x 300 gives 1 (left, as WalkSide uses it); equal
        // x gives 2.
        direction = if (other.worldX < worldX) 1 else 2
    }

    /**
     * Carried actor to x offset; attaching the same actor again only replaces its offset.
     */
    private val carried = mutableMapOf<SpineActor, Float>()

    /** Carries [a] at [offset] along x; it follows the grandpa each tick. */
    fun attachActor(a: SpineActor, offset: Float) {
        carried[a] = offset
    }

    fun detachActor(a: SpineActor) {
        carried.remove(a)
    }

    override fun onUpdate(dt: Float) {
        super.onUpdate(dt)
        state.update(dt)
        // A scene of his own day gives way as soon as an event waits for him (whenFree).
        if (hasFreeWaiters()) leaveDayScene()
        // Counts down only while he is not busy: nextPickIn 60 with dt 0.5 picks after 120 frames.
        if (dayStarted && !busy && !isDisposed) {
            nextPickIn -= dt
            if (nextPickIn <= 0f) pickScene()
        }
        // Runs after his own update, so carried actors take his new x plus offset, his z and his
        // facing in the same frame.
        for ((a, offset) in carried) {
            a.worldX = worldX + offset
            a.worldZ = worldZ
            a.direction = direction
        }
    }

    /** Runs [script] once he is free (a scene of his own day gives way to it, see onUpdate). */
    private fun startScene(script: LandscapeScript, flags: UInt = 0u) {
        // UInt flags pass through toInt, so values above Int.MAX_VALUE become negative Ints with
        // the same bits.
        whenFree {
            script.setFlags(flags.toInt())
            runScript(script)
        }
    }

    private fun leaveDayScene() {
        // Cancels only when the day scene is the script running now and he is busy; an event scene
        // is never cancelled here.
        val current = dayScene
        if (current != null && current === this.script && busy) current.cancel()
    }

    // ---- his own day ----

    private var dayStarted = false
    /**
     * Seconds left before the next day-scene pick.
     */
    private var nextPickIn = 0f

    /** The scene his own day is running now (cancelled when an event wants him). */
    private var dayScene: LandscapeScript? = null

    /** Starts his own day: he picks a scene for the season, weather and hour, and again when one ends. */
    fun start() {
        playIdle()
        dayStarted = true
        // The first pick waits for his first frame (onUpdate): the arena starts him before it
        // attaches the scene objects his scenes use (the apple tree's "tree_spn").
        nextPickIn = 0f
    }

    /** The scenes of his own day. */
    private fun dayScenes(): List<GrandpaBase> = listOf(
        GrandpaWanderScene(), BenchChickenFeedScene(), GrandpaBench(0), CoffeeScene(), GrandpaAppleTree(),
        GrandpaFishing(), GrandpaDiggingScene(), GrandpaShamanScene(), GrandpaArtistScene(0), GrandpaWellScene(),
        SleddingScene(),
    )

    /** The scene ids of his day that may run now (SeasonalRegistry's conditions). */
    fun availableDayScenes(): List<GrandpaBase> {
        // Temperature is null when the weather does not provide one, and goes to SeasonalRegistry
        // as null.
        val context = landscape.context
        val temperature = context.weather.temperature.takeIf { it.isProvided }?.value
        val hour = Clock.hourOf(context.moment.localTime)
        val falling = context.weather.sky.precipitation.isFalling()
        val season = context.seasonModel.season
        // Builds new scene instances on each call, so a picked scene is a fresh one.
        return dayScenes().filter { SeasonalRegistry.getInstance().allows(it.getScriptId(), season, hour, temperature, falling) }
    }

    private fun pickScene() {
        // A uniform choice among allowed scenes; none allowed gives null.
        val scene = availableDayScenes().randomOrNull()
        if (scene == null) {
            // Nothing fits now (rain, night): he stays in and looks again in a minute.
            nextPickIn = 60f
            return
        }
        dayScene = scene
        // nextPickIn is not reset here, so once he is free again the next counted frame picks at
        // once; the lambda clears dayScene again.
        runScript(scene) { dayScene = null }
    }

    /**
     * Starts without a flags parameter run with flags 0.
     */
    fun startAxe() = startScene(GrandpaBase.Activity("axe"))
    fun startTest() = startScene(GrandpaFirewoodScene(Mood.CALM))
    fun startCup(flags: UInt) = startScene(CoffeeScene(), flags)
    fun startSki(flags: UInt) = startScene(GrandpaBase.Activity("ski"), flags)
    fun startSleigh(flags: UInt) = startScene(SleddingScene(), flags)
    fun startLeisure(variant: Int, flags: UInt) = startScene(GrandpaBench(variant), flags)
    /**
     * In the water it runs "duck" with flag 1, otherwise "swim" with flag 0.
     */
    fun startSwimming(inWater: Boolean) = startScene(GrandpaBase.Activity(if (inWater) "duck" else "swim"), if (inWater) 1u else 0u)
    fun startFishing(flags: UInt) = startScene(GrandpaFishing(), flags)
    fun startKite() = startScene(GrandpaBase.Activity("kite"))
    fun startTree(flags: UInt) = startScene(GrandpaAppleTree(), flags)
    fun startYoga(flags: UInt) = startScene(GrandpaBase.Activity("yoga"), flags)
    fun startBench(variant: Int) = startScene(GrandpaBench(variant))
    fun startTurns() = startScene(GrandpaWalkAroundHouse())
    fun startMushrooms(flags: UInt) = startScene(GrandpaBase.Activity("mushroom"), flags)
    fun startThinking(flags: UInt) = startScene(GrandpaBase.Activity("thinking"), flags)
    fun startWorkout(flags: UInt) = startScene(GrandpaBase.Activity("workout"), flags)
    fun startPullups(flags: UInt) = startScene(GrandpaPullupsScene(), flags)
    fun startPigChase() = startScene(GrandpaPigPursuit())
    fun startSkating(flags: UInt) = startScene(GrandpaBase.Activity("skating"), flags)
    fun startSunbathing(flags: UInt) = startScene(GrandpaBase.Activity("sunbathe"), flags)
    fun startArtist(variant: Int) = startScene(GrandpaArtistScene(variant))
    fun startBucket() = startScene(GrandpaWellScene())
    fun startScythe() = startScene(GrandpaBase.Activity("scythe"))
    fun startTambourine(flags: UInt) = startScene(GrandpaShamanScene(), flags)

    /**
     * Paints the grandma: runs the artist scene [variant] with [flags] and, when the grandma sits on
     * her bench, joins both in the Mona Lisa duet.
     */
    fun startPosing(variant: Int, flags: Int) {
        // Takes Int flags and sets them directly; the duet joins only if grandma's script is a
        // GrandmaBench, otherwise the artist runs alone.
        whenFree {
            val artist = GrandpaArtistScene(variant)
            artist.setFlags(flags)
            runScript(artist)
            val bench = arena.grandma.script as? GrandmaBench ?: return@whenFree
            MonaLisaArtist(artist, bench, DualActorScript.StartMode.BOTH).start()
        }
    }

    typealias HomeEnterState = GrandpaHomeScene.HomeEnterState

    companion object {
        /**
         * Read through GrandpaBase on every access.
         */
        val headAnimations: Array<String> get() = GrandpaBase.HEAD_ANIMATIONS
    }
}
