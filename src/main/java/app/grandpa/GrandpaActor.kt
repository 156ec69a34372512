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
import walk.WalkActor

/**
 * The grandpa actor: his condition over the day, the outfit skeleton, a carried actor (the dog on
 * his arm) and the start methods the arena's special events call, each running one grandpa scene
 * once the actor is free.
 */
open class GrandpaActor(view: LandscapeView) : WalkActor(view) {
    override val humanType: Human = Human.GRANDPA

    private val state = GrandpaState()

    fun getHelper(): GrandpaState = state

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
        direction = if (other.worldX < worldX) 1 else 2
    }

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
        for ((a, offset) in carried) {
            a.worldX = worldX + offset
            a.worldZ = worldZ
            a.direction = direction
        }
    }

    private fun startScene(script: LandscapeScript, flags: UInt = 0u) {
        whenFree {
            script.setFlags(flags.toInt())
            runScript(script)
        }
    }

    fun start() {
        playIdle()
    }

    fun startAxe() = startScene(GrandpaFirewoodScene(Mood.CALM))
    fun startTest() = startScene(GrandpaFirewoodScene(Mood.CALM))
    fun startCup(flags: UInt) = startScene(CoffeeScene(), flags)
    fun startSki(flags: UInt) = startScene(SleddingScene(), flags)
    fun startSleigh(flags: UInt) = startScene(SleddingScene(), flags)
    fun startLeisure(variant: Int, flags: UInt) = startScene(if (variant == 1) BenchChickenFeedScene() else GrandpaBench(variant), flags)
    fun startSwimming(inWater: Boolean) = startScene(GrandpaWanderScene(), if (inWater) 1u else 0u)
    fun startFishing(flags: UInt) = startScene(GrandpaFishing(), flags)
    fun startKite() = startScene(GrandpaWanderScene())
    fun startTree(flags: UInt) = startScene(GrandpaAppleTree(), flags)
    fun startYoga(flags: UInt) = startScene(GrandpaPullupsScene(), flags)
    fun startBench(variant: Int) = startScene(GrandpaBench(variant))
    fun startTurns() = startScene(GrandpaWalkAroundHouse())
    fun startMushrooms(flags: UInt) = startScene(GrandpaDiggingScene(), flags)
    fun startThinking(flags: UInt) = startScene(GrandpaWanderScene(), flags)
    fun startWorkout(flags: UInt) = startScene(GrandpaPullupsScene(), flags)
    fun startPullups(flags: UInt) = startScene(GrandpaPullupsScene(), flags)
    fun startPigChase() = startScene(GrandpaPigPursuit())
    fun startSkating(flags: UInt) = startScene(SleddingScene(), flags)
    fun startSunbathing(flags: UInt) = startScene(GrandpaWanderScene(), flags)
    fun startArtist(variant: Int) = startScene(GrandpaArtistScene(variant))
    fun startBucket() = startScene(GrandpaWellScene())
    fun startScythe() = startScene(GrandpaDiggingScene())
    fun startTambourine(flags: UInt) = startScene(GrandpaShamanScene(), flags)

    /**
     * Paints the grandma: runs the artist scene [variant] with [flags] and, when the grandma sits on
     * her bench, joins both in the Mona Lisa duet.
     */
    fun startPosing(variant: Int, flags: Int) {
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
        val headAnimations: Array<String> get() = GrandpaBase.HEAD_ANIMATIONS
    }
}
