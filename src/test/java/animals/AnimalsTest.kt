/*
 * Drives the village animals through a fresh example host per test, sending its commands and
 * advancing its clock in steps. Each test checks a clip, position, script or bus event reached
 * within a time limit. The until helper polls a condition once per simulated second. The cat tests
 * set Platform.ignoreActors and always reset it in finally, so later tests run with the other
 * actors as usual.
 */
package animals

import platform.Platform

import app.behavior.explore.ExploreBehavior
import app.behavior.pets.CatLifeScript
import app.behavior.pets.FishingBehavior
import app.behavior.pets.LookBehavior
import app.behavior.pets.ProfileYawnBehavior
import app.behavior.scene.BoneEndScene
import app.behavior.scene.Dog
import app.behavior.scene.GrandpaDogScript
import app.cat.lie.LieSequenceState
import events.EventBus
import example.VillageHost
import intro.CowScript
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import spine.SpineActor
import village.Activity
import village.LandscapeScript
import village.WalkTarget
import village.animal.script.WalkTargetCalculator

/** The animals' own lives and events, through the example host. */
class AnimalsTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own started host, and stop tears
     * it down after.
     */
    private val host = VillageHost().also { it.start() }
    private val arena get() = host.arena
    /**
     * Searches the whole actor tree by name; the cast throws if the child is missing or is not a
     * SpineActor.
     */
    private fun actor(name: String) = arena.container.getChildByNameOrNullRecursive(name) as SpineActor
    /**
     * An empty track 0 gives "", so startsWith and equality checks fail instead of throwing.
     */
    private fun anim(a: SpineActor) = a.tracks[0]?.animationName ?: ""

    /** Advances in 1 s steps until [done] holds, at most [sec] seconds. */
    private fun until(sec: Int, done: () -> Boolean): Boolean {
        // Checks before each 1 s step and once more at the end, so until(15) covers up to 15 s and
        // 16 checks.
        repeat(sec) { if (done()) return true; host.advance(1000) }
        return done()
    }

    @After
    fun stop() = host.stop()

    @Test
    fun aSceneThatTakesTheDogEndsItsWalkAndItsBone() {
        val dog = arena.dog
        // A cancelled walk does not arrive: its arrival would start a dig on the dying script.
        var arrived = false
        (dog.script as GrandpaDogScript).goToSpot(spot.SpotType.BenchSpot.TREE) { arrived = true }
        // 200 ms lets the walk start before the "dog" command replaces the script.
        host.advance(200)
        host.command("dog")
        assertFalse(arrived)
        // The bone event while a scene waits for the dog: the scene takes it as the duets do.
        host.command("test_dog")
        // Takes the dog once it is free and gives it a fresh GrandpaDogScript, as a scene would.
        dog.whenFree { dog.cancel(); dog.runScript(GrandpaDogScript()) }
        host.command("bone")
        assertTrue(dog.isBusy())
    }

    @Test
    fun dogRoamsAndTakesItsEvents() {
        val dog = arena.dog
        val life = dog.script
        assertTrue(life is GrandpaDogScript)
        assertFalse("the dog's own life leaves it free", dog.isBusy())
        val x = dog.worldX
        // The life must move the dog within 15 s.
        assertTrue(until(15) { dog.worldX != x })
        host.command("dog")
        assertTrue(dog.script is GrandpaDogScript)
        // The "dog" command starts a new life script rather than keeping the old one.
        assertNotSame(life, dog.script)
        host.command("bone")
        assertTrue(until(2) { anim(dog).startsWith("scene/digs/bone_start") })
        host.command("test_dog")
        // the road walk takes the dog off the screen in its facing direction
        assertTrue(until(20) { Math.abs(dog.worldX) > dog.getViewportWorldXRange().end })
    }

    @Test
    fun dogHowlsToTheMusicAndRetreatsFromTheRoad() {
        val dog = arena.dog
        val bus = arena.getTimeline()
        // The bus holds music_play while the dog sits on the bench level, which leads to the howl.
        bus.add("music_play")
        dog.setSpotType(spot.SpotType.BenchSpot.BENCH)
        host.command("dog")
        assertTrue(until(15) { anim(dog) == "sit/old/howls" })
        bus.removeEvent("music_play")
        // Removing the event ends the howl with the sit-to-stand transition.
        assertTrue(until(15) { anim(dog) == "pose_change/sit_to_stand" })
        dog.setSpotType(spot.SpotType.BenchSpot.ROAD)
        host.command("dog")
        // beware_road carries the dog's script as its source; the dog then moves up to the tree
        // level.
        bus.post(EventBus.Event("beware_road", dog.script as village.LandscapeScript))
        assertTrue(until(30) { dog.spotType == spot.SpotType.BenchSpot.TREE })
    }

    @Test
    fun catLivesByItsBehavioursAndRestarts() {
        // With the others unstarted and grandma kept home, no human sets "fishing" or "grandma_bench", so the cat lives alone.
        Platform.ignoreActors.value = true
        try {
            catLivesAlone()
        } finally {
            Platform.ignoreActors.value = false
        }
    }

    private fun catLivesAlone() {
        // 40 ms lets the host settle before the actors are read.
        host.advance(40)
        val cat = arena.cat
        arena.grandma.cancel()
        host.command("test_grandma")
        host.command("cat")
        val life = cat.script as CatLifeScript
        host.advance(100)
        val first = life.current
        assertTrue(first is ExploreBehavior || first is LookBehavior || first is LieSequenceState)
        // explore, look and lie never end by themselves: each is dropped after at most 30 s
        assertTrue(until(35) { first!!.isFinished() && life.current !== first })
        // The life script that was running is still the cat's script afterwards, so ending a
        // behaviour did not replace the life.
        assertTrue(cat.script === life)
        host.command("test_cat")
        // test_cat starts a new CatLifeScript in place of the old one.
        assertNotSame(life, cat.script)
        assertTrue(cat.script is CatLifeScript)
    }

    @Test
    fun cowGrazesWalksAndStandsForMilking() {
        val cow = arena.cow
        // The cow's script must report ready within 3 s, and by then it is grazing.
        assertTrue(until(3) { (cow.script as? CowScript)?.isReady() == true })
        assertTrue(anim(cow).startsWith("idle/graze"))
        val x = cow.worldX
        host.command("cow")
        assertTrue(until(10) { cow.worldX != x })
        cow.cancel()
        cow.isVisible = false
        // With the cow hidden and without a script, cow_init_milk alone must show it again and
        // give it a CowScript.
        arena.getTimeline().post(EventBus.Event("cow_init_milk", null))
        assertTrue(cow.isVisible && cow.script is CowScript)
        host.command("test_cow")
        assertTrue(cow.script is CowScript)
    }

    @Test
    fun horseWalksItsRoutesAndTractorWanders() {
        val horse = arena.horse
        host.command("horse")
        assertTrue(until(40) { !horse.isBusy() })
        // The horse stops at one of three fixed x values: -1200, 1200 or 0.
        assertTrue(horse.worldX in listOf(-1200f, 1200f, 0f))
        host.command("test_horse")
        assertTrue(until(40) { horse.worldX == -1200f })
        val tractor = actor("tractor")
        host.command("tractor")
        val x = tractor.worldX
        host.advance(3000)
        assertTrue(tractor.isVisible && tractor.worldX != x)
    }

    @Test
    fun catPicksItsBehaviourByTheVillagesEvents() {
        val life = arena.cat.script as CatLifeScript
        val bus = arena.getTimeline()
        // With neither event present, 200 draws are meant to hit each of the three free behaviours
        // at least once.
        listOf("fishing", "grandma_bench").forEach { bus.removeEvent(it) }
        val kinds = HashSet<Class<*>>()
        repeat(200) { kinds.add(life.nextBehavior().javaClass) }
        assertEquals(setOf(ExploreBehavior::class.java, LookBehavior::class.java, LieSequenceState::class.java), kinds)
        bus.add("grandma_bench")
        // grandma_bench alone leads to the yawn.
        assertTrue(life.nextBehavior() is ProfileYawnBehavior)
        bus.add("fishing")
        // With both events present, fishing takes precedence.
        assertTrue(life.nextBehavior() is FishingBehavior)
    }

    @Test
    fun dogBoneStates() {
        val dog = arena.dog
        val life = dog.script as GrandpaDogScript
        // with a bone in its mouth the dog that left walks to ONE other dig spot (no wander besides)
        dog.boneState = Dog.BoneState.BONE
        life.commandQueue.clear()
        dog.exited()
        var queued = 0
        // The predicate counts each queued command and returns false, so nothing is removed.
        life.commandQueue.removeCommands { queued++; false }
        assertEquals(1, queued)
        // dropping the bone: the mouth empties and the bone lies 40 ahead
        dog.cancel()
        dog.boneState = Dog.BoneState.BONE
        // Direction 2 here with the bone dropped 40 ahead: x + 40.
        dog.direction = 2
        val x = dog.worldX
        dog.runScript(object : village.LandscapeScript("drop") {
            // onReset adds the BoneEndScene only once, while the queue is empty and the script
            // still runs, and finishes the script when it ends.
            override fun onReset() = if (commandQueue.isEmpty() && !isFinished()) add(BoneEndScene()) { finish() } else Unit
        })
        assertTrue(until(10) { dog.boneState == Dog.BoneState.NONE })
        assertEquals(x + 40f, dog.bone!!.x, 0.01f)
        // a sausage in the mouth is eaten
        dog.boneState = Dog.BoneState.SAUSAGE
        host.command("dog")
        assertTrue(until(3) { anim(dog) == "grandpa/eat/eat_one_sosiska" })
        assertTrue(until(10) { dog.boneState == Dog.BoneState.NONE })
    }

    @Test
    fun catAtTheFishingGrandpaStealsOrLeaves() {
        // Unstarted, grandpa cannot answer the cat's interaction request from a scene of his own day.
        Platform.ignoreActors.value = true
        try {
            catStealsOrLeaves()
        } finally {
            Platform.ignoreActors.value = false
        }
    }

    private fun catStealsOrLeaves() {
        host.advance(40)
        val cat = arena.cat
        val bus = arena.getTimeline()
        // fishing and fishing_sleep are both posted before the behaviour starts.
        bus.add("fishing")
        bus.add("fishing_sleep")
        val fishing = FishingBehavior()
        cat.runScript(object : village.LandscapeScript("fish") {
            override fun onReset() = if (commandQueue.isEmpty() && !isFinished()) add(fishing) { finish() } else Unit
        })
        // nobody answers the interaction request, so sooner or later the cat steals a fish
        assertTrue(until(30) { anim(cat) == "grandpa/fisher/fishing_steal" })
        // The landscape clock has moved by the time the steal plays.
        assertTrue(arena.landscape.getLastTime() > 0L)
        bus.removeEvent("fishing")
        // Removing fishing ends the behaviour within 30 s.
        assertTrue(until(30) { fishing.isFinished() })
    }

    @Test
    fun dogFacingAwayFromAFarTargetStopsOnTheWayToIt() {
        val dog = arena.dog
        dog.direction = 1
        val x = dog.worldX
        val z = dog.worldZ
        val calculator = WalkTargetCalculator(dog.script as LandscapeScript)
        repeat(20) {
            // A null result is skipped; the 20 runs exist because the stop point can vary between
            // calls.
            val stop = calculator.computeWalkTarget(WalkTarget(x + 1500f, z + 100f)) ?: return@repeat
            // Any stop must lie strictly between the dog's position and the target, on both x and
            // z.
            assertTrue("${stop.x}", stop.x > x && stop.x < x + 1500f)
            assertTrue("${stop.z}", stop.z > z && stop.z < z + 100f)
        }
    }
}
