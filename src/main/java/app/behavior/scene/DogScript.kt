package app.behavior.scene

import app.state.ScriptCommand
import events.EventBus
import items.Items
import kotlin.math.min
import util.MathUtil
import geom.Point
import village.Activity
import app.state.SetAnimation
import spot.SpotType
import village.WalkTarget
import village.animal.script.GoTargetScript

 /**
  * Base for dog scripts. Every instance caps movement speed at 2.
  */
 abstract class DogScript(id: String = "dog")  : Activity(id) {

	private var zFadeRemaining: Float = 0f
	private var zFadeTarget: Float = 0f

	private val zSmoother = Point(0f)

	init {
		getMovement().setMaxSpeed(2f)
	}


	override val idleAnimationNames: Set<String>
		get() {
			return super.idleAnimationNames + setOf(
				"idle/sniffing",
				"sit/old/scratching_behind_the_ear",
				"idle/barks",
				"idle/shakes_off",
				"pose_change/stand_to_sit",
				"pose_change/sit_to_lie",
				"idle/digs_active",
				"idle/digs",
				"sit/old/howls",
				"idle/be_friends",
				"pose_change/sit_to_stand",
			)
		}


	/**
	 * Dogs never move directly between items.
	 */
	override fun canMoveBetween(from: Items.Item, to: Items.Item): Boolean {
		return false
	}

	/**
	 * Throws ClassCastException if the actor is not a Dog.
	 */
	val dog: Dog
		get() {
			return this.actor as Dog
		}

	override fun updateZSmoothing(dt: Long) {
		super.updateZSmoothing(dt)
		// dt arrives in milliseconds. It is converted to seconds and capped at 0.1 s, so one long
		// frame cannot jump the fade.
		val dt = min(dt * 0.001f, 0.1f)
		// eases worldZ toward zFadeTarget while fade time remains
		if (zFadeRemaining > 0f) {
			zFadeRemaining -= dt
			// The remaining gap is multiplied by e^(−3·dt). At dt 0.1 s, about 74% of the gap is
			// kept.
			val k = (-3 * dt).toDouble()
			actor.setWorldZ(zFadeTarget + MathUtil.exp(k).toFloat() * (actor.getWorldZ() - zFadeTarget))
		}
	}



	/**
	 * The first matching rule wins, so order matters. "idle/seat" to "jump/default" gets 0.5 only
	 * because that rule precedes the general idle rule (0.3).
	 */
	override fun getTransitionTime(cur: String, next: String): Float {
		if (cur.startsWith("entrance_script/")) return 0f
		if (cur == "walk/stay" && next.startsWith("walk/turn")) return 0.3f
		if (cur == "walk/default" && next.startsWith("walk/turn")) return 0.05f
		if (cur == "run/default" && next == "run/turn") return 0.1f
		if (cur.startsWith("idle/") && next == "walk/old/turn_walk_run_walk") return 0f
		if (cur == "run/start" && next == "run/default") return 0.2f
		if (cur == "run/default" && next == "run/end") return 0.25f
		if (cur == "run/end" && next == "walk/stay") return 0.25f
		if (cur == "run/default" && next == "walk/default") return 0.25f
		if (cur == "walk/default" && next.startsWith("walk/stay")) return 0.3f
		if (cur == "walk/stay" && next.startsWith("walk/default")) return 0.6f
		if (cur == "idle/tracks/head_stick_up" && next == "walk/default") return 0.1f
		if (cur == "jump/default_head_stick" && next == "idle/tracks/head_stick") return 0.2f
		if (next == "jump/default_head_stick") return 0.3f
		if (cur == "idle/seat" && next == "jump/default") return 0.5f
		if (cur.startsWith("idle/") && next == "jump/default") return 0.3f
		if (cur.startsWith("idle/") && next == "run/start") return 0.3f
		if (cur.startsWith("idle/") && next == "walk/default") return 0.7f
		if (cur == "jump/default" && next == "run/end") return 0.2f
		if (next.startsWith("walk/tracks/")) return 0.35f
		if (next.startsWith("idle/tracks/head_stick")) return 0f
		if (next.startsWith("idle/tail_") || next.startsWith("idle/tracks/head_")) return 0.5f
		return super.getTransitionTime(cur, next)
	}


	inner class HowlAction(private val howlCount: Int) : ScriptCommand() {
		override fun getActionId(): String {
			return "howl"
		}

		override fun advance(dt: Float) {
			advanceWith(0, dt)
		}

		override fun start() {
			actor.setVisible(true)

			val v = getMovement().getVelocity()
			// Zeroes all three axes so the dog stands still while howling.
			v.getValues()[0] = 0f
			v.getValues()[1] = 0f
			v.getValues()[2] = 0f
			var numberToRepeat = howlCount
			// A count of zero still howls once.
			if (howlCount == 0) {
				numberToRepeat = 1
			}
			for (i in 0..<numberToRepeat) {
				pathing.playVillageSound("village_dog_howl")
				trackQueue.play(0, "sit/old/howls", false, true)
				eventBus.post(EventBus.Event("dog_bark", this@DogScript))
			}
		}
	}

	inner class AnimationAction(private val animationName: String) : ScriptCommand() {
		override fun getActionId(): String {
			return "action"
		}

		override fun advance(dt: Float) {
			advanceWith(0, dt)
		}

		override fun start() {
			// Petting animations start from an empty track queue.
			if (animationName == "lie/petting_grandpa" || animationName == "lie/petting_grandma") {
				trackQueue.clear()
			}
			actor.setVisible(true)
			trackQueue.playTrack(0, animationName, false)
		}
	}

	inner class AllowHeadAction(private val allowHead: Boolean) : ScriptCommand() {

		override fun getActionId(): String {
			return "allowHead(" + allowHead + ")"
		}

		override fun start() {
			dog.setAllowHead(allowHead)
			// Completes inside start, so no advance step is needed.
			complete()
		}
	}

	/** One dog clip (LieDownPetting's name for AnimationAction). */
	fun DogAnim(animationName: String): ScriptCommand = AnimationAction(animationName)

	/** The dog actor, as PetActivity names it. */
	fun dogActor(): Dog = dog

	private val startBlocks = ArrayList<() -> Unit>()

	/** Runs [block] when the script starts (after its own start hooks). */
	fun onStart(block: () -> Unit) {
		startBlocks.add(block)
	}

	override fun doStart() {
		super.doStart()
		startBlocks.forEach { it() }
	}

	/** Sends the dog to [target] first; the target's own script takes over there. */
	fun setDelegate(target: WalkTarget) {
		add(GoTargetScript(target))
	}

	/** The side (1 left, 2 right) the dog is heading for: its facing. */
	val side: Int
		get() = dog.direction

	/** The spot kind the dog is on. */
	val spotType: SpotType.BenchSpot
		get() = dog.spotType

	/** The spot kinds the dog roams between, and a random pick among them. */
	inner class SpotProvider {
		val items: List<SpotType.BenchSpot> = listOf(SpotType.BenchSpot.ROAD, SpotType.BenchSpot.TREE, SpotType.BenchSpot.BACKYARD)

		val spots: SpotPick
			get() = SpotPick(items[randomStream.nextInt(items.size)])
	}

	class SpotPick(val spotType: SpotType.BenchSpot)

	val spotProvider = SpotProvider()

	/** Where the next stroll goes: a point ahead on a side, on the dog's spot. */
	inner class SpotSearch {
		/** World x of a point 250 to 600 units from the dog toward [side]. */
		fun pickTargetX(side: Int): Float {
			return dog.worldX + MathUtil.sign(side) * (250f + randomStream.nextFloat() * 350f)
		}

		val spotType: SpotType.BenchSpot
			get() = dog.spotType
	}

	val spotSearch = SpotSearch()

	/** Whether a bench task for a position key can start now: the human is on that bench. */
	inner class ImmediateTaskQueue {
		fun canRun(key: String): Boolean = getSceneTimeline().isSet(key)
	}

	val immediateTaskQueue = ImmediateTaskQueue()

	private fun spotTarget(spot: SpotType.BenchSpot): WalkTarget {
		val node = village.VillageSpots.nodeFor(spot)
		return WalkTarget(nav.getNode(node).position.x, spot)
	}

	/** Walks to the spot of kind [spot]. */
	fun walkTo(spot: SpotType.BenchSpot) {
		add(GoTargetScript(spotTarget(spot)))
	}

	/** Walks to the spot of kind [spot], then runs [onArrive]; a cancelled walk does not arrive. */
	fun goToSpot(spot: SpotType.BenchSpot, onArrive: () -> Unit) {
		add(GoTargetScript(spotTarget(spot))) { if (!it.isCancelled) onArrive() }
	}

	/** As [goToSpot], arriving facing [direction]. */
	fun goToSpotFacing(spot: SpotType.BenchSpot, direction: Int, onArrive: () -> Unit) {
		val target = spotTarget(spot)
		target.direction = direction
		add(GoTargetScript(target)) { if (!it.isCancelled) onArrive() }
	}

	private var wander = false

	/** From now on, whenever the dog has nothing queued it strolls to a random spot. */
	fun enableWander() {
		wander = true
	}

	override fun onReset() {
		super.onReset()
		if (wander && commandQueue.isEmpty()) walkTo(spotProvider.spots.spotType)
	}

	/** Ends the dog's placement: it walks at its walk speed from here. */
	fun finishSetup() {
		startWalk()
	}

	/** Drops what the dog is doing and runs off the road to the tree. */
	fun retreat() {
		flushCommands()
		enqueue(SetAnimation("run"))
		walkTo(SpotType.BenchSpot.TREE)
	}

	companion object
}
