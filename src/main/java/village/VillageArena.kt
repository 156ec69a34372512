/*
 * Builds and runs a village scene. One composite preload task loads the spine props (door, well,
 * stump, tree, tree add-on and, under a condition, a snowman). doAfterAttach then places those
 * props in the actor container, creates the characters and animals, and subscribes to landscape
 * context, sky and weather changes. doDetach takes the props out of their actors again, so the
 * next attach reuses the same objects, and doDispose finally frees them together with the native
 * spine manager. Wind drives the tree and storm animations, rain drives a sound on the event bus,
 * and named special events start single scripts or paired interactions.
 */
package village

import actor.VillageActor
import app.scene.VillageActivity
import audio.SoundHandle
import village.animal.script.PoseType
import arena.Arena
import yo.nativeland.village.cat.Cat
import app.behavior.pets.CatScript
import app.behavior.pets.ActivityManager
import chicken.ChickenFlock
import platform.Platform
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import controller.BenchController
import controller.DoorController
import cow.Cow
import delegate.ProxyScript
import app.behavior.scene.Dog
import app.behavior.scene.GrandpaDogScript
import dog.DogWaitScript
import grandma.Grandma
import app.grandpa.GrandpaDiggingScene
import grandpa.Grandpa
import grandpa.SnowmanBuildScript
import navigation.NavGraph
import horse.Horse
import app.scene.CatPlayGrandmaScript as CatPlayInteraction
import app.scene.PetActivity as DogFeedInteraction
import app.scene.PattyCakeActivity as PattyCakeInteraction
import app.scene.PhotoScene as PhotoInteraction
import app.scene.DogSausageScript as SausageInteraction
import app.scene.SnowballGameScript as SnowballInteraction
import app.scene.StickPlayScript as StickPlayInteraction
import app.scene.SausageScript as SugarInteraction
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.random.Random
import util.MathUtil
import math.RgbaColor
import media.MediaGroup
import media.MediaGroups
import pig.Pig
import rs.core.event.DeltaEvent
import rs.core.logInfo
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorContainer
import rs.lib.mp.gl.actor.ActorContainerUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TraceGraphics
import rs.lib.mp.spine.SpineObject
import events.EventBus
import spine.SpineNative
import spot.Spot
import spot.SpotTracker
import tractor.Tractor
import tractor.TractorScript
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class VillageArena : Arena() {
    private val spots = VillageSpots(this)

    /**
     * spots is declared above this line on purpose. Kotlin runs property initializers in
     * declaration order, and spotGraph reads spots.graph, so moving spots below would hand
     * SpotTracker an uninitialized graph.
     */
    override val spotTracker: SpotTracker = SpotTracker(spotGraph)

    val sceneObjects = GrandpaSceneObjects(this)

    /**
     * The arena's timeline of timed sounds. It is ticked in doTick, the rain is played on it, and
     * doDetach stops and clears it.
     */
    val eventBus = EventBus()

    var milk = MilkBowl(this)
        private set

    /**
     * Holds the id of the native spine manager, or 0 while there is none. doInit creates the
     * manager and stores its id; doDispose zeroes the id and destroys the manager.
     */
    var spineManagerId = 0L
        private set

    /**
     * These actor fields are filled in doAfterAttach and createActors. createActors can also
     * replace them with new instances after an ignore-actors change. Reading any of them before
     * the first attach throws UninitializedPropertyAccessException.
     */
    lateinit var grandpa: Grandpa
    @get:JvmName("grandmaActor")
    lateinit var grandma: Grandma
    lateinit var dog: Dog
    lateinit var cat: Cat
    lateinit var horse: Horse
    lateinit var cow: Cow
    lateinit var pig: Pig
    lateinit var tree: VillageActor
    private lateinit var tractor: Tractor
    lateinit var cat2: Cat
    lateinit var chickenFlock: ChickenFlock
    @get:JvmName("doorControllerActor")
    lateinit var doorController: DoorController
    lateinit var benchController: BenchController

    /**
     * doDetach disposes both of these and resets them to null. Nothing in this class assigns them.
     */
    var sausageActor: VillageActor? = null
    var stickActor: VillageActor? = null

    /**
     * The preloaded props are filled by the preload callbacks and attached in doAfterAttach.
     * doDetach pulls them out of their actors, and only doDispose disposes them, so the same
     * objects serve every attach.
     */
    private var doorSpineObject: SpineObject? = null
    private var wellSpineObject: SpineObject? = null
    private var stumpSpineObject: SpineObject? = null

    var treeSpineObject: SpineObject? = null
        private set

    private var treeAddSpineObject: SpineObject? = null

    /**
     * This can stay null. It is loaded only under the preload condition, and its loader callback
     * stores the result without checkNotNull.
     */
    var snowmanSpineObject: SpineObject? = null

    /**
     * Created on first use from the stage. doInit's setPaused call reaches it before any sound is
     * played.
     */
    val mediaGroup: MediaGroup by lazy { MediaGroups.create(stage) }

    /**
     * These are fixed lists of integers; nothing in this class reads them.
     */
    val horseStops: List<Int> = listOf(24, 5, 0, 23, 1, 21, 22)

    val waterfallStops: List<Int> = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)

    /**
     * Holds the name of the storm animation last set on track 0 of the tree add-on, or "" when
     * none is set. With it, onSkyChange skips setting the same animation again on every sky
     * change.
     */
    private var lastSkyValue = ""

    val shotController = VillageShotController(this)

    override val spotGraph: NavGraph
        get() = spots.graph

    val villageLandscape: VillageLandscape
        get() = landscape

    fun requireVillageLandscape(): VillageLandscape {
        // The landscape getter throws ClassCastException if the landscape is another type.
        return landscape
    }

    /**
     * Returns a new colour on each call. Only the season string "winter" picks the first colour;
     * every other season gets the second. shadowColor forwards here.
     */
    fun getOverlayColor(): RgbaColor {
        return if (landscapeView.model.season.value == "winter") {
            RgbaColor(0.0f, 0.0f, 0.5019608f, 0.13725491f)
        } else {
            RgbaColor(0.0f, 0.0f, 0.0f, 0.27450982f)
        }
    }

    override fun doCreateContent(): DisplayObject {
        val content: DisplayObject = ActorContainer()
        content.name = "arena"
        return content
    }

    /**
     * Each loader callback stores its object. For the five fixed props, checkNotNull makes a null
     * result throw inside that callback. The task is started here, before it is returned to the
     * caller.
     */
    override fun doCreatePreloadTask(): Task {
        val task = CompositeTask()
        task.add(sceneObjects.loadDoor { doorSpineObject = checkNotNull(it) })
        task.add(sceneObjects.loadWell { wellSpineObject = checkNotNull(it) })
        task.add(sceneObjects.loadStump { stumpSpineObject = checkNotNull(it) })
        task.add(sceneObjects.loadTree { treeSpineObject = checkNotNull(it) })
        task.add(sceneObjects.loadTreeAdd { treeAddSpineObject = checkNotNull(it) })
        // Test and demo runs load the snowman whatever its build timestamp, so extraSpineObject
        // has a value there.
        if (isSnowmanRecent() || isSnowmanForced || Platform.isTestMode || Platform.isDemo) {
            task.add(sceneObjects.loadSnowman { snowmanSpineObject = it })
        }
        task.start()
        return task
    }

    /**
     * Pauses the arena's media group whenever the arena is not playing, and resumes it when it
     * plays again.
     */
    override fun doPlay(isPlay: Boolean) {
        mediaGroup.setPaused(!isPlay)
    }

    /**
     * The order below matters. Controllers and props are released first, and the spine props are
     * pulled out of their actors before container.disposeChildren runs, so those objects outlive
     * the detach.
     */
    override fun doDetach() {
        logInfo("[" + engine.name + "] === VillageArena.doDetach()")
        doorController.dispose()
        milk.detach()
        // detachSpineObject swaps each prop out of its named actor. doAfterAttach can then attach
        // the same preloaded object to a fresh actor.
        detachSpineObject(container.getChildByName("door_spn"), doorSpineObject)
        detachSpineObject(container.getChildByName("well_spn"), wellSpineObject)
        detachSpineObject(container.getChildByName("stump_spn"), stumpSpineObject)
        detachSpineObject(container.getChildByName("tree_spn"), treeSpineObject)
        detachSpineObject(container.getChildByName("tree_add_spn"), treeAddSpineObject)
        sausageActor?.dispose()
        sausageActor = null
        stickActor?.dispose()
        stickActor = null
        // The snowman may sit deeper in the tree, so the lookup is recursive. It is detached only
        // when that container is its parent. If neither exists, both sides are null, and
        // detachSpineObject returns at its first line.
        val snowmanContainer = container.getChildByNameOrNullRecursive("snowman_spn")
        if (snowmanSpineObject?.parent == snowmanContainer) {
            detachSpineObject(snowmanContainer, snowmanSpineObject)
        }
        container.disposeChildren()
        // disposeActors skips actors already disposed. chickenFlock is not a child of the
        // container, so disposeChildren does not reach it.
        disposeActors()
        // Removing a listener relies on Kotlin bound references to the same function on the same
        // object comparing equal to the ones added in doAfterAttach.
        landscape.context.onChange.remove(::onLandscapeContextChange)
        landscape.view.sky.onChange.remove(::onSkyChange)
        landscape.view.model.weather.onChange.remove(::onWeatherChange)
        // Stops the sounds that are playing first, then clears the bus, so a rain sound does not
        // carry over into the next attach.
        eventBus.stopAll()
        eventBus.clear()
        logInfo("[" + engine.name + "] === ~VillageArena.doDetach()")
    }

    override fun doDispose() {
        logInfo("[" + engine.name + "] === VillageArena.doDispose()")
        // A second call throws IllegalStateException before anything else is freed.
        if (isDisposed) {
            throw IllegalStateException("VillageArena is already disposed")
        }
        // disposeSpineObject skips null objects and objects already disposed, such as a snowman
        // that never loaded.
        disposeSpineObject(doorSpineObject)
        disposeSpineObject(wellSpineObject)
        disposeSpineObject(stumpSpineObject)
        disposeSpineObject(treeSpineObject)
        disposeSpineObject(treeAddSpineObject)
        disposeSpineObject(snowmanSpineObject)
        mediaGroup.dispose()
        // Removes the listener that doInit added.
        Platform.ignoreActors.removeListener(::onIgnoreActorsChange)
        super.doDispose()
        // The field is zeroed before the check. If checkConsistency returns false, check throws
        // IllegalStateException, destroySpineManager is not reached, and the field already reads
        // 0.
        val managerId = spineManagerId
        spineManagerId = 0L
        check(SpineNative.runtime.checkConsistency(managerId))
        SpineNative.runtime.api.destroySpineManager(managerId)
        logInfo("[" + engine.name + "] === ~VillageArena.doDispose()")
    }

    /**
     * Rebuilds the spots whenever the landscape info changes, as doAfterAttach also does on each
     * attach.
     */
    override fun doLandscapeInfoChange(delta: LandscapeInfoDelta) {
        spots.update()
    }

    override fun doInit() {
        debugName = "arena"
        mediaGroup.setPaused(isPaused())
        // The native spine manager is created once per init, under the engine's name, and lives
        // until doDispose.
        spineManagerId = SpineNative.runtime.api.createSpineManager(engine.name)
        Platform.ignoreActors.addListener(::onIgnoreActorsChange)
        // Marks the arena ready only after the manager and the listener exist.
        setReady(true)
    }

    /**
     * Builds new instances on every call. Each actor is added to the container in this order and
     * stored in its field. chickenFlock is stored but not added to the container. Both
     * doAfterAttach and onIgnoreActorsChange call this, the latter after disposeActors.
     */
    private fun createActors() {
        chickenFlock = ChickenFlock(landscapeView)
        val grandpa = Grandpa(landscapeView)
        container.addChild(grandpa)
        this.grandpa = grandpa
        val grandma = Grandma(landscapeView)
        container.addChild(grandma)
        this.grandma = grandma
        val dog = Dog(landscapeView)
        container.addChild(dog)
        this.dog = dog
        val cat = Cat(landscapeView)
        container.addChild(cat)
        this.cat = cat
        val horse = Horse(landscapeView)
        container.addChild(horse)
        this.horse = horse
        val cow = Cow(landscapeView)
        container.addChild(cow)
        this.cow = cow
        val pig = Pig(landscapeView)
        container.addChild(pig)
        this.pig = pig
        val tractor = Tractor(landscapeView)
        container.addChild(tractor)
        this.tractor = tractor
        val cat2 = Cat(landscapeView)
        container.addChild(cat2)
        this.cat2 = cat2
    }

    private fun doDebugAttach() {}

    /**
     * Every actor except chickenFlock is checked with isDisposed, so an actor already disposed
     * elsewhere is skipped. chickenFlock.dispose is called unconditionally.
     */
    private fun disposeActors() {
        chickenFlock.dispose()
        if (!dog.isDisposed) {
            dog.dispose()
        }
        if (!cat.isDisposed) {
            cat.dispose()
        }
        if (!horse.isDisposed) {
            horse.dispose()
        }
        if (!cow.isDisposed) {
            cow.dispose()
        }
        if (!pig.isDisposed) {
            pig.dispose()
        }
        if (!tractor.isDisposed) {
            tractor.dispose()
        }
        if (!grandma.isDisposed) {
            grandma.dispose()
        }
        if (!grandpa.isDisposed) {
            grandpa.dispose()
        }
        if (!cat2.isDisposed) {
            cat2.dispose()
        }
    }

    /**
     * Null and already-disposed objects are skipped, which lets doDispose pass every prop field
     * without checks.
     */
    private fun disposeSpineObject(spineObject: SpineObject?) {
        if (spineObject != null && !spineObject.isDisposed) {
            spineObject.dispose()
        }
    }

    /**
     * The steps run in dependency order. The spots are updated before the tracker attaches, the
     * actors are created before they are started, and the sky handler runs last, once the tree
     * props it animates are in place.
     */
    override fun doAfterAttach() {
        logInfo("[" + engine.name + "] === VillageArena.doAfterAttach()")
        villageLandscape.setArena(this)
        ActorContainerUtil.setup(container)
        spots.update()
        spotTracker.attach(landscape.view)
        // lastSkyValue is cleared so that onSkyChange(null) at the end sets the storm animation
        // again, even when it has the same name as before the detach.
        lastSkyValue = ""
        landscape.context.onChange.add(::onLandscapeContextChange)
        landscape.view.sky.onChange.add(::onSkyChange)
        landscape.view.model.weather.onChange.add(::onWeatherChange)
        // The door must have been preloaded; checkNotNull throws IllegalStateException otherwise.
        // DoorController is built on the same object that attachDoor then places.
        val door = checkNotNull(doorSpineObject)
        doorController = DoorController(door, landscapeView)
        // In the "door_spn" actor the door's clips advance with the scene; doDetach takes it out again.
        sceneObjects.attachDoor(door)
        benchController = BenchController(landscapeView)
        // Actors are created before startActors runs.
        createActors()
        // Actors are created in every mode but started only outside demo and test mode.
        if (!Platform.ignoreActors.value && !Platform.isDemo && !Platform.isTestMode) {
            startActors()
        }
        sceneObjects.attachWell(checkNotNull(wellSpineObject))
        sceneObjects.attachStump(checkNotNull(stumpSpineObject))
        // tree is the actor that attachTree returns. getPullupActor forwards to it.
        tree = sceneObjects.attachTree(checkNotNull(treeSpineObject))
        sceneObjects.attachTreeAdd(checkNotNull(treeAddSpineObject))
        // The preload covers this condition, but a failed load leaves the value null.
        if (isSnowmanRecent() || isSnowmanForced) {
            sceneObjects.attachSnowman(snowmanSpineObject)
        }
        // Called after the tree and the tree add-on are attached. onSkyChange looks both up and
        // returns early when either is missing.
        onSkyChange(null)
        if (Platform.isDebug) {
            doDebugAttach()
        }
        logInfo("[" + engine.name + "] === ~VillageArena.doAfterAttach()")
    }

    /**
     * Returns false when the arena is not attached or the name is unknown, and true for every
     * listed name, even "test_cat" when cat was never set. Most entries pass flags of 1u, which
     * sets bit 0, the bit that the interaction starters test.
     */
    override fun doSpecialEvent(name: String?): Boolean {
        if (!isAttached) return false
        return when (name) {
            "1" -> {
                logInfo("1")
                startPhoto(1u)
                true
            }

            "2" -> {
                logInfo("2")
                grandma.whenFree { grandma.startDebugScript() }
                true
            }

            "axe" -> {
                grandpa.startAxe()
                true
            }

            "cat" -> {
                cat.cancel()
                cat.start()
                true
            }

            "cow" -> {
                cow.startRandomScript()
                true
            }

            "cup" -> {
                grandpa.startCup(3u)
                true
            }

            "dog" -> {
                dog.cancel()
                dog.start()
                true
            }

            "ski" -> {
                grandpa.startSki(1u)
                true
            }

            "bone" -> {
                dog.startBone()
                true
            }

            "book" -> {
                grandpa.startLeisure(3, 1u)
                true
            }

            "cart" -> {
                grandpa.whenFree { horse.runHorseScript(horse.createCartScript(true)) }
                true
            }

            "duck" -> {
                grandpa.startSwimming(true)
                true
            }

            "fish" -> {
                grandpa.whenFree { grandpa.startFishing(1u) }
                true
            }

            "kite" -> {
                grandpa.startKite()
                true
            }

            "knit" -> {
                grandma.startKnitting(1u)
                true
            }

            "milk" -> {
                grandma.startMilking(2u)
                true
            }

            "mona" -> {
                grandma.startMona(3u) { grandpa.startPosing(1, 2) }
                true
            }

            "swim" -> {
                grandpa.startSwimming(false)
                true
            }

            "tree" -> {
                grandpa.startTree(1u)
                true
            }

            "yoga" -> {
                grandpa.startYoga(1u)
                true
            }

            "bench" -> {
                grandpa.startBench(0)
                true
            }

            "horse" -> {
                // Picks one of the routes 0, 1 or 6 at random for the horse walk.
                val routes = mutableListOf(0, 1, 6)
                horse.runHorseScript(horse.createWalkScript(routes.random(), true))
                true
            }

            "photo" -> {
                startPhoto(1u)
                true
            }

            "spade" -> {
                val script = GrandpaDiggingScene()
                script.setFlags(1u)
                grandpa.runScript(script)
                true
            }

            "sugar" -> {
                startDogSugar(1u)
                true
            }

            "turns" -> {
                grandpa.startTurns()
                true
            }

            "grandma" -> {
                grandma.whenFree { grandma.startRandomScript() }
                true
            }

            "balalayka" -> {
                grandpa.startLeisure(2, 1u)
                true
            }

            "snowball" -> {
                startSnowball(1u)
                true
            }

            "mushroom" -> {
                grandpa.startMushrooms(1u)
                true
            }

            "dog_play" -> {
                grandpa.whenFree { dog.whenFree { startDogStickPlay(1u) } }
                true
            }

            "thinking" -> {
                grandpa.startThinking(1u)
                true
            }

            "cat_fight" -> {
                startCatFight(1u)
                true
            }

            "workout" -> {
                grandpa.startWorkout(1u)
                true
            }

            "pig_chase" -> {
                grandpa.startPigChase()
                true
            }

            "sausage" -> {
                startDogSausage(1u)
                true
            }

            "test_horse" -> {
                horse.whenFree { horse.startTest() }
                true
            }

            "skating" -> {
                grandpa.startSkating(1u)
                true
            }

            "snowman" -> {
                val script = SnowmanBuildScript()
                script.setFlags(3u)
                grandpa.runScript(script)
                true
            }

            "sunbathe" -> {
                grandpa.startSunbathing(1u)
                true
            }

            "artist" -> {
                grandpa.startArtist(0)
                true
            }

            "bucket" -> {
                grandpa.startBucket()
                true
            }

            "guitar" -> {
                grandpa.startLeisure(1, 1u)
                true
            }

            "test_cat" -> {
                // Guards against reading cat before createActors has set it.
                if (this::cat.isInitialized) {
                    cat.whenFree { cat.startTest() }
                }
                true
            }

            "test_cow" -> {
                cow.whenFree { cow.startTest() }
                true
            }

            "test_dog" -> {
                dog.whenFree { dog.startTest() }
                true
            }

            "tractor" -> {
                tractor.whenFree {
                    tractor.runScript(TractorScript {
                        it.setFlags(1u)
                        it.enableWander()
                    })
                }
                true
            }

            "test_grandma" -> {
                grandma.whenFree { grandma.startTest() }
                true
            }

            "test_grandpa" -> {
                grandpa.whenFree { grandpa.startTest() }
                true
            }

            "scythe" -> {
                grandpa.startScythe()
                true
            }

            "sleigh" -> {
                grandpa.startSleigh(1u)
                true
            }

            "grandma_cat_play" -> {
                startGrandmaCatPlay(1u)
                true
            }

            "tamburin" -> {
                grandpa.startTambourine(1u)
                true
            }

            "patty_cake" -> {
                startPattyCake(1u)
                true
            }

            "pullups" -> {
                grandpa.startPullups(1u)
                true
            }

            else -> false
        }
    }

    /**
     * The work is queued on the renderer thread. For ignore == true the actors are disposed and
     * rebuilt but not started. For false, the current actors are started.
     */
    fun onIgnoreActorsChange(ignore: Boolean) {
        renderer.threadController.queueEvent {
            if (ignore) {
                disposeActors()
                createActors()
            } else {
                startActors()
            }
        }
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // The event is cast without a null check, so a null event throws here. The chickens update
        // on a full change or a season change.
        val delta = (e as DeltaEvent).delta as LandscapeContextDelta
        if (delta.all || delta.season) {
            chickenFlock.update()
        }
    }

    /**
     * Worked example: windSpeed -10 gives direction -1 and speed 10. Strength is then
     * 0.6125*100/137.8125 ≈ 0.444, and track 1 of the tree gets alpha 0.444. The tree add-on is
     * given direction 2. Outside winter this strength picks "autumn_storm_leaf2".
     */
    private fun onSkyChange(e: DeltaEvent?) {
        val direction = sign(landscape.context.windSpeed)
        val speed = abs(landscape.context.windSpeed)
        // Strength grows with the square of the speed and is clamped to 0..1. It reaches 1 at
        // |windSpeed| = 15, since 0.6125*225 = 137.8125. It crosses 0.2 near |windSpeed| ≈ 6.7.
        val strength = min(max(0.6125f * (speed * speed) / 137.8125f, 0.0f), 1.0f)
        val state = treeSpineObject?.state ?: return
        val current = state.getCurrent(1) ?: return
        // The tree's sway on track 1 leans against the wind: positive wind gives negative alpha.
        // Zero wind gives sign 0 and alpha 0.
        current.alpha = -direction * strength
        val treeAdd = container.getChildByName("tree_add_spn") as? Actor ?: return
        val addState = treeAddSpineObject?.state ?: return
        // Positive wind maps to direction 1. Zero or negative wind maps to direction 2.
        treeAdd.direction = if (direction > 0.0f) 1 else 2
        var entry = addState.getCurrent(0)
        // There are three bands above 0.2: [0.2, 0.333), [0.333, 0.666) and 0.666 up to 1. They
        // choose the first, second or third storm animation of the season.
        val animationName = if (landscape.context.appearance.season.value == "winter") {
            if (strength < 0.2f) {
                ""
            } else if (strength < 0.333f) {
                "winter_storm_snow"
            } else if (strength < 0.666f) {
                "winter_storm_snow2"
            } else {
                "winter_storm_snow3"
            }
        } else {
            if (strength < 0.2f) {
                ""
            } else if (strength < 0.333f) {
                "autumn_storm_leaf"
            } else if (strength < 0.666f) {
                "autumn_storm_leaf2"
            } else {
                "autumn_storm_leaf3"
            }
        }
        // Below strength 0.2 the running entry is left to end rather than replaced. lastSkyValue
        // is cleared, so a wind rising again sets its storm animation anew.
        if (animationName == "") {
            entry?.loop = false
            lastSkyValue = ""
        } else if (lastSkyValue != animationName) {
            lastSkyValue = animationName
            entry = addState.setAnimation(0, animationName, true)
        }
        // The playback speed grows with strength. It is applied to the running entry or to the one
        // just set, and it is also applied to an entry left to end.
        entry?.timeScale = MathUtil.interpolate(strength, 0.2f, 1.0f) * 1.2f + 0.35f
    }

    private fun onWeatherChange(value: Any?) {
        // Rain starts the "rain" sound only when it is not already playing, so repeated weather
        // changes do not stack it. Any weather without rain stops it.
        if (landscapeView.model.weather.current.precipitation.isRain()) {
            if (!eventBus.isPlaying("rain")) {
                eventBus.play(EventBus.Sound("rain", null), 8000)
            }
        } else {
            eventBus.stop("rain")
        }
    }

    /**
     * Only grandpa is started through whenFree; the others start directly. cat2 is not started
     * here; startCatFight is what drives it.
     */
    private fun startActors() {
        grandpa.whenFree { grandpa.start() }
        chickenFlock.start()
        grandma.start()
        dog.start()
        cat.start()
        cow.start()
        horse.start()
        tractor.start()
    }

    /**
     * Non-actor display objects and null props are ignored. The actor keeps a fresh empty
     * DisplayObject as its content once the prop is removed.
     */
    private fun detachSpineObject(displayObject: DisplayObject?, spineObject: SpineObject?) {
        val actor = displayObject as? Actor ?: return
        if (!actor.isDisposed && spineObject != null) {
            actor.removeChild(spineObject)
            actor.content = DisplayObject()
        }
    }

    // The snowman stays for one week after it was built
    private fun isSnowmanRecent(): Boolean {
        // The check is inclusive: a build exactly 604800000 ms earlier still counts as recent.
        return landscapeView.model.moment.time - landscape.info.getTimestamp("snowman_build_timestamp") <= 604800000L
    }

    /**
     * Showing or hiding does nothing when the actor already has, or lacks, a trace. So a repeated
     * call never adds a second trace or removes a missing one.
     */
    fun setActorTraceVisible(actor: VillageActor, visible: Boolean) {
        if ((actor.trace != null) == visible) {
            return
        }
        if (visible) {
            val trace = TraceGraphics(landscape.projector, container)
            val scale = 255f
            val red = min((0.0f * scale).toInt(), 255)
            val green = min((scale * 1.0f).toInt(), 255)
            // The channels come to red 0, green 255 and blue 51. They are packed as red shl 16,
            // green shl 8 and blue, which gives 0x00FF33.
            trace.color = min((scale * 0.2f).toInt(), 255) or (red shl 16 or (green shl 8))
            trace.alpha = 1.0f
            trace.setLineWidth(2.0f)
            trace.name = actor.name + "_trace"
            container.addChild(trace)
            actor.trace = trace
        } else {
            // Hiding removes the trace from the container and clears actor.trace, so it can be shown again.
            container.removeChild(checkNotNull(actor.trace))
            actor.trace = null
        }
    }

    /**
     * The body waits through grandpa.whenFree and then dog.whenFree. It cancels both, puts grandpa
     * on the interaction and starts both parts. Grandpa's ProxyScript passes, as its callback, a
     * lambda that clears grandpa's interaction.
     */
    private fun startDogStickPlay(flags: UInt) {
        grandpa.whenFree {
            dog.whenFree {
                grandpa.cancel()
                dog.cancel()
                val spotType = Spot.Type.ROAD
                dog.setSpotType(spotType)
                val interaction = StickPlayInteraction(grandpa, dog)
                interaction.prepare()
                val interactionName = "play_dog_stick"
                grandpa.allowInteraction(interactionName)
                grandpa.setInteraction(interaction)
                dog.direction = MathUtil.opposite(interaction.direction)
                // With bit 0 set, the dog joins the interaction and plays its part through the
                // delegate. Without it, the dog is placed and seated, and its script only checks
                // on start that it may join.
                if ((flags and 1u) != 0u) {
                    dog.allowInteraction(interactionName)
                    val dogScript = GrandpaDogScript()
                    dogScript.setFlags(flags)
                    dogScript.setDelegate(interaction.DogPart())
                    dog.runScript(dogScript)
                } else {
                    dog.setSpotType(spotType)
                    dog.direction = interaction.direction
                    // Puts the dog 200 world units from the interaction point, on the side that
                    // MathUtil.sign gives for the interaction's direction. This branch overrides
                    // the facing set above.
                    dog.worldX = interaction.worldX + MathUtil.sign(interaction.direction) * 200.0f
                    dog.runScript(GrandpaDogScript { script ->
                        script.setTargetPose(PoseType.SIT)
                        script.onStart { check(dog.isInteractionAllowed(interactionName)) }
                    })
                }
                // The stick is shown only after the dog's script has started and before grandpa's
                // part begins.
                interaction.showStick()
                val grandpaScript = ProxyScript(interaction.GrandpaPart())
                grandpaScript.setFlags(flags)
                grandpa.runScript(grandpaScript) { grandpa.clearInteraction() }
            }
        }
    }

    /**
     * Starts the same way as stick play, with a feeding interaction. It uses the name
     * "dog_eats_sausage", shared with startDogSausage. In the bit 0 branch, the dog's waiting
     * sub-script is added with addSubScript and has no callback of its own.
     */
    private fun startDogSugar(flags: UInt) {
        grandpa.whenFree {
            dog.whenFree {
                grandpa.cancel()
                dog.cancel()
                dog.setSpotType(Spot.Type.ROAD)
                val interaction: DogFeedInteraction = SugarInteraction(grandpa, dog)
                interaction.prepare()
                val interactionName = "dog_eats_sausage"
                grandpa.allowInteraction(interactionName)
                grandpa.setInteraction(interaction)
                dog.direction = MathUtil.opposite(interaction.direction)
                if ((flags and 1u) != 0u) {
                    dog.allowInteraction(interactionName)
                    val dogScript = GrandpaDogScript()
                    dogScript.setDelegate(interaction.DogPart())
                    // Ends the dog's part once grandpa leaves the interaction
                    dogScript.addSubScript(object : DogWaitScript() {
                        init {
                            setFlags(flags)
                        }

                        override fun doTick() {
                            if (!grandpa.isInteracting(interactionName)) {
                                finish()
                            }
                        }

                        override fun doFinish() {
                            owner.resetPose()
                        }
                    })
                    dog.runScript(dogScript)
                } else {
                    // Without bit 0, the dog wanders. On start it only checks that it may join the
                    // interaction.
                    dog.runScript(GrandpaDogScript { script ->
                        script.enableWander()
                        script.onStart { check(dog.isInteractionAllowed(interactionName)) }
                    })
                }
                val grandpaScript = ProxyScript(interaction.GrandpaPart())
                grandpaScript.setFlags(flags)
                grandpa.runScript(grandpaScript) { grandpa.clearInteraction() }
            }
        }
    }

    /**
     * Differs from startDogSugar in three ways. The dog is set to STAND first. The waiting
     * sub-script is run with runSubScript, whose callback clears the dog's interaction. The
     * fallback branch takes its spot type from the interaction.
     */
    fun startDogSausage(flags: UInt) {
        grandpa.whenFree {
            dog.whenFree {
                grandpa.cancel()
                dog.cancel()
                dog.setSpotType(Spot.Type.ROAD)
                val interaction: DogFeedInteraction = SausageInteraction(grandpa, dog)
                interaction.prepare()
                val interactionName = "dog_eats_sausage"
                grandpa.allowInteraction(interactionName)
                grandpa.setInteraction(interaction)
                if ((flags and 1u) != 0u) {
                    dog.setPose(PoseType.STAND)
                    dog.allowInteraction(interactionName)
                    val dogScript = GrandpaDogScript()
                    dogScript.setDelegate(interaction.DogPart())
                    // Ends the dog's part once grandpa leaves the interaction
                    dogScript.runSubScript(object : DogWaitScript() {
                        init {
                            setFlags(flags)
                        }

                        override fun doTick() {
                            if (!grandpa.isInteracting(interactionName)) {
                                finish()
                            }
                        }

                        override fun doFinish() {
                            owner.resetPose()
                        }
                    }) { dog.clearInteraction() }
                    dog.runScript(dogScript)
                } else {
                    dog.setPose(PoseType.STAND)
                    dog.direction = MathUtil.opposite(interaction.direction)
                    dog.setSpotType(interaction.spotType)
                    dog.runScript(GrandpaDogScript { script ->
                        script.enableWander()
                        script.onStart { check(dog.isInteractionAllowed(interactionName)) }
                    })
                }
                val grandpaScript = ProxyScript(interaction.GrandpaPart())
                grandpaScript.setFlags(flags)
                grandpa.runScript(grandpaScript) { grandpa.clearInteraction() }
            }
        }
    }

    /**
     * The fight starts only after cat's walk-in script ends, through the callback passed to
     * cat.runScript. Both cats are cancelled first, so neither keeps an earlier script.
     */
    private fun startCatFight(flags: UInt) {
        cat.whenFree {
            cat2.whenFree {
                cat.cancel()
                cat2.cancel()
                val script = CatScript { catScript ->
                    cat.setSpotType(Spot.Type.ROAD)
                    cat.direction = if (Random.nextBoolean()) 1 else 2
                    // The cat enters from the end of the viewport's world-x range, facing a
                    // randomly chosen direction.
                    cat.worldX = cat.getViewportWorldXRange().end
                    catScript.startWalkIn()
                    // A FinishState is queued after the walk-in, so the script ends and its
                    // callback can set up the fight.
                    catScript.enqueue(app.state.FinishState())
                }
                script.setFlags(flags)
                // After the walk-in the fight plays between the two cats, both tagged with its name.
                cat.runScript(script) {
                    val fight = app.scene.CatFightScene(cat, cat2)
                    cat.setInteraction(fight)
                    cat2.setSpotType(cat.pose())
                    // The opponent, hidden until the end, is put at its place at once (flag bit 0).
                    val loser = ProxyScript(fight.LoserActor())
                    loser.setFlags(flags)
                    cat2.runInteractionScript(fight.tag, loser)
                    cat.runInteractionScript(fight.tag, ProxyScript(fight.WinnerActor()))
                }
            }
        }
    }

    /**
     * Unlike the dog starters, this tests flags == 1u exactly, so 3u takes the other branch.
     * Grandma's part always runs, tagged with the interaction's name.
     */
    fun startGrandmaCatPlay(flags: UInt) {
        grandma.whenFree {
            cat.whenFree {
                grandma.cancel()
                cat.cancel()
                val interaction = CatPlayInteraction(grandma, cat)
                grandma.allowInteraction(interaction.name)
                grandma.setInteraction(interaction)
                if (flags == 1u) {
                    val catScript = CatScript()
                    // The cat goes to the tree: GoTargetScript takes a cat only on the target's level.
                    cat.setSpotType(Spot.Type.TREE)
                    catScript.setDelegate(interaction.CatPart())
                    cat.runInteractionScript(interaction.name, catScript)
                } else if (!cat.isInteractionAllowed("cat_play_grandma")) {
                    cat.script?.cancel()
                    cat.clearInteraction()
                    cat.direction = 2
                    cat.setSpotType(Spot.Type.TREE)
                    cat.runScript(CatScript { it.enableWander() })
                    check(cat.isInteractionAllowed("cat_play_grandma")) { "cat is not allowed to play" }
                }
                val grandmaScript = ProxyScript(interaction.GrandmaPart())
                grandmaScript.setFlags(flags)
                grandma.runInteractionScript(interaction.name, grandmaScript)
            }
        }
    }

    /**
     * Grandma's part starts first, then grandpa's. Both are exclusive and tagged with the
     * interaction's name. Only grandpa receives allowInteraction and setInteraction.
     */
    fun startPattyCake(flags: UInt = 0u) {
        grandpa.whenFree {
            grandma.whenFree {
                grandpa.cancel()
                grandma.cancel()
                val interaction = PattyCakeInteraction(grandpa, grandma)
                interaction.prepare()
                grandpa.allowInteraction(interaction.name)
                grandpa.setInteraction(interaction)
                val grandmaScript = ProxyScript(interaction.GrandmaPart())
                grandmaScript.setFlags(flags)
                grandmaScript.setExclusive(true)
                grandma.runInteractionScript(interaction.name, grandmaScript)
                val grandpaScript = ProxyScript(interaction.GrandpaPart())
                grandpaScript.setFlags(flags)
                grandpaScript.setExclusive(true)
                grandpa.runInteractionScript(interaction.name, grandpaScript)
            }
        }
    }

    /**
     * Has the same pairing as startPattyCake, with the photo interaction. Special events "1" and
     * "photo" call it with 1u.
     */
    fun startPhoto(flags: UInt) {
        grandpa.whenFree {
            grandma.whenFree {
                grandpa.cancel()
                grandma.cancel()
                val interaction = PhotoInteraction(grandpa, grandma)
                interaction.prepare()
                grandpa.allowInteraction(interaction.name)
                grandpa.setInteraction(interaction)
                val grandmaScript = ProxyScript(interaction.GrandmaPart())
                grandmaScript.setFlags(flags)
                grandmaScript.setExclusive(true)
                grandma.runInteractionScript(interaction.name, grandmaScript)
                val grandpaScript = ProxyScript(interaction.GrandpaPart())
                grandpaScript.setFlags(flags)
                grandpaScript.setExclusive(true)
                grandpa.runInteractionScript(interaction.name, grandpaScript)
            }
        }
    }

    /**
     * Has the same pairing as startPattyCake, with the snowball interaction.
     */
    fun startSnowball(flags: UInt = 0u) {
        grandpa.whenFree {
            grandma.whenFree {
                grandpa.cancel()
                grandma.cancel()
                val interaction = SnowballInteraction(grandpa, grandma)
                interaction.prepare()
                grandpa.allowInteraction(interaction.name)
                grandpa.setInteraction(interaction)
                val grandmaScript = ProxyScript(interaction.GrandmaPart())
                grandmaScript.setFlags(flags)
                grandmaScript.setExclusive(true)
                grandma.runInteractionScript(interaction.name, grandmaScript)
                val grandpaScript = ProxyScript(interaction.GrandpaPart())
                grandpaScript.setFlags(flags)
                grandpaScript.setExclusive(true)
                grandpa.runInteractionScript(interaction.name, grandpaScript)
            }
        }
    }

    // Other forms of the arena's members that callers use. Each one forwards.

    fun getGrandma(): Grandma = grandma

    fun getDoorController(): DoorController = doorController

    fun getDoor(): DoorController = doorController

    val mainCharacter: Grandma
        get() = grandma

    /** The scene's companion on the bench: grandma (GrandpaBench adds her the same way). */
    fun rootActor(): Grandma = grandma

    fun getTimeline(): EventBus = eventBus

    val activeEvents: EventBus
        get() = eventBus

    fun getNavGraph(): NavGraph = spotGraph

    val tileGrid: NavGraph
        get() = spotGraph

    val locations: NavGraph
        get() = spotGraph

    val navTrace: NavGraph
        get() = spotGraph

    val pathGraph: NavGraph
        get() = spotGraph

    fun nav(): NavGraph = spotGraph

    val pathBuilder: VillageArena
        get() = this

    fun paths(): VillageArena = this

    /** A walk path over the given nodes, in the given order. */
    fun createPath(nodes: List<Int>): NavGraph = spotGraph.getSubgraph(nodes)

    fun spotSystem(): VillageSpots = spots

    fun spots(): VillageSpots = spots

    val rootContainer: ActorContainer
        get() = container

    fun root(): ActorContainer = container

    /** The sledding pig, the one spine container SleddingScene sets up (root() is the actor container). */
    fun container(): Pig = pig

    val milkBowl: MilkBowl
        get() = milk

    /** The landscape the arena is attached to, typed as the village's. */
    override val landscape: VillageLandscape
        get() = super.landscape as VillageLandscape

    /** Frame work: timed events on the bus (the rain, ...) expire on its clock. */
    override fun doTick(deltaMs: Long) {
        // The only per-frame work here is advancing the event bus, so timed sounds such as the
        // rain expire on its clock.
        eventBus.tick(deltaMs)
    }

    /** The sound manager of the scripts' sounds. */
    fun getSoundManager(): MediaGroup = mediaGroup

    /** Screen-side placement: the x a seated actor takes on the bench. */
    inner class Camera {
        /**
         * Forwards to benchController, which doAfterAttach must already have created.
         */
        fun toScreen(actor: Actor): Float = benchController.getSeatX(actor)
    }

    /**
     * Each call builds a new Camera; it holds no state of its own.
     */
    fun camera(): Camera = Camera()

    /** Village sound effects by number ("village/sound_<id>"), played in the arena's media group. */
    inner class Audio {
        fun trigger(id: Int): SoundHandle {
            // Worked example: id 3 creates "village/sound_3", names it "sound_3" and plays it.
            // Every call makes a new sound, and the caller keeps the handle.
            val sound = mediaGroup.createSound("village/sound_$id")
            sound.setName("sound_$id")
            sound.play()
            return sound
        }
    }

    /**
     * Each call builds a new Audio; it holds no state of its own.
     */
    fun audio(): Audio = Audio()

    /** The apple tree: the prop with the "behind_trunk" slot that grandpa does pull-ups on. */
    fun getPullupActor(): VillageActor = tree

    /** The scenes running in the village; [activity] is grandpa's current interaction. */
    inner class Scenes {
        val activity: VillageActivity?
            get() = grandpa.interaction
    }

    /**
     * Each call builds a new Scenes. Its activity reads grandpa.interaction at the moment of
     * access, so grandpa must already be set.
     */
    fun getScenes(): Scenes = Scenes()

    fun setActorTrace(actor: VillageActor, visible: Boolean) = setActorTraceVisible(actor, visible)

    fun sceneLayer(): GrandpaSceneObjects = sceneObjects

    fun getSpineLoader(): GrandpaSceneObjects = sceneObjects

    fun getProps(): GrandpaSceneObjects = sceneObjects

    /** Shadows (tree, actors) take the overlay tint of the current season. */
    val shadowColor: RgbaColor
        get() = getOverlayColor()

    /** The village's open activities (knitting, ...), offered to the animals. */
    @get:JvmName("activityManager")
    val activities = ActivityManager()

    fun getActivities(): ActivityManager = activities

    /** While false, taps on actors are ignored. */
    var enabled = true

    private val umbrellaActor: VillageActor by lazy {
        // The umbrella spine is created on the first getUmbrella call and then kept for the life
        // of the arena.
        sceneObjects.createSpine("grandpa", "umbrella", "grandpa", "animation", 0.78124994f)
    }

    fun getUmbrella(): VillageActor = umbrellaActor

    /** A spine object shown only in shot mode ("village_new_year"); the snowman when there is one. */
    val extraSpineObject: SpineObject?
        get() = snowmanSpineObject

    /** The actor that holds extraSpineObject in shot mode. */
    val extraActor: VillageActor by lazy {
        // The first access creates the actor and adds it to the container under "extra_spn"; later
        // accesses return the same actor.
        val actor = VillageActor(landscapeView)
        actor.name = "extra_spn"
        container.addChild(actor)
        actor
    }

    /** The season overlay over the scene (colour from getOverlayColor()); hidden in shot mode. */
    class Overlay {
        var visible = true
    }

    /**
     * A single Overlay per arena, visible from the start.
     */
    val overlay = Overlay()

    companion object {
        // Shared by every arena in the process. Both the preload and doAfterAttach read it, so it
        // must be set before the preload for a snowman to be loaded and attached.
        private var isSnowmanForced = false

        fun setSnowmanForced(value: Boolean) {
            isSnowmanForced = value
        }
    }
}
