/*
 * Runs the dog's errand loop. Each time the dog walks out of view, onExited clears cachedAction
 * and chooseNextAction picks a walk; arriving usually calls resetPosition, which puts the dog just
 * off screen on the side opposite its facing. updateDogAction then chooses what to do once placed,
 * in this order: bone scenes, sausage scenes, a bench visit, then a cached or fresh stroll. A
 * "beware_road" event makes the dog retreat, and the listener and exit hook are added in
 * subscribeEvents and removed in onDispose.
 */
package app.behavior.scene

import action.ActionContext
import app.scene.PetActivity
import app.state.AnimationCommand
import command.ScriptCommandWrapper
import time.Clock
import events.EventBus
import position.PositionResolver
import util.MathUtil
import geom.Range
import kotlin.math.abs
import kotlin.math.sign
import kotlin.random.Random
import rs.core.p
import rs.lib.mp.gl.actor.Actor2dEvent
import spine.SpineActor
import spot.SpotType
import tasks.TaskRunner
import village.ActivityResult
import village.Human
import village.ScriptSpineActor
import village.ScriptTarget
import village.WalkTarget
import village.animal.script.GoTargetScript
import village.animal.script.TargetScriptAnimal
import village.animal.script.WalkTargetCalculator
import app.state.TurnCommand

/**
 * Dog script that listens for "beware_road" from start() until it finishes. onReady runs from
 * performAction only when no pending action is set.
 */
class GrandpaDogScript(private val onReady: ((GrandpaDogScript) -> Unit)? = null): DogScript(), EventBus.EventListener {
	private var pendingAction: WalkTarget? = null
	private var cachedAction: WalkTarget? = null
	private val activityHelper = WalkTargetCalculator(this)

	/**
	 * A busy dog rejects every activity. The listed ids flush queued commands so the walk to the
	 * pet spot runs next; any other id passes.
	 */
	override fun acceptActivity(activityId: String): ActivityResult {
		if (dog.isBusy()) return ActivityResult.REJECT
		return when (activityId) {
			"play_dog_stick", "dog_eats_sausage", "dog_eats_sausage"->{
				flushCommands()
				startDogPlay(activityId)
				ActivityResult.ACCEPT
			}
			else->ActivityResult.PASS
		}
	}

	/**
	 * Builds a placed, enabled walk target by the pet activity's spot, facing opposite to variant,
	 * with dir taken from the sign of variant.
	 */
	private fun startDogPlay(name: String) {
		dog.getTransitionAnimations(name)
		val activity = worldContext.getScenes().activity as PetActivity
		val dir = MathUtil.sign(activity.variant)
		val action = activity.PetWalkTarget()
		action.directionValue = MathUtil.opposite(activity.variant)
		action.setPlaced(true)
		action.setEnabled(true)
		// wx is the dog's offset from a point 150 units past the spot toward dir. If its truncated
		// sign differs from dir, the target moves 200 past the spot at the dog's depth. Example:
		// spot 0, dir 1, dog at 100 gives wx -50, sign -1, so x becomes 200.
		val wx = dog.getWorldX() - (activity.getSpotX() + 150 * dir)
		if (wx.toInt().sign != dir) {
			action.x = activity.getSpotX() + 200 * dir
			action.z = dog.getWorldZ()
		}
		enqueue(
			ScriptCommandWrapper(
				GoTargetScript(
					action
				)
			)
		)
	}

	/**
	 * The first matching branch returns. Each branch draws its own random number, so the chest dig
	 * happens with about 0.9 × 0.01, about 0.9%, chance.
	 */
	private fun chooseNextAction() {
		if (dog.boneState == Dog.BoneState.BONE) {
			val items = digItems.toMutableList()
			items.remove(dog.digItem)
			walkTo(TaskRunner.pickOne(items))
			return
		} else if (dog.boneState == Dog.BoneState.SAUSAGE) {
			val items = spotProvider.items.toMutableList()
			items.remove(dog.digItem)
			walkTo(TaskRunner.pickOne(items))
			return
		} else if (Random.nextFloat() < 0.1f) {
			// bone
			val boneSpot = dog.boneSpot
			if (boneSpot != null) {
				goToSpot(boneSpot.spotType) {
					startBoneAction(boneSpot)
					Unit
				}
			} else {
				goToSpot(SpotType.BenchSpot.ROAD) {
					selectBoneDig()
					Unit
				}
			}
			return
		} else if (Random.nextFloat() < 0.01f) {
			// chest
			goToSpotFacing(SpotType.BenchSpot.TREE, 2) {
				startChestDig()
				Unit
			}
			return
		}
		// The default stroll goes to a random spot, facing the other way 10% of the time. On
		// arrival, resetPosition re-places the dog off screen.
		val spot = spotProvider.spots.spotType
		val dir = if (Random.nextFloat() < 0.1f) MathUtil.opposite(animal.direction) else animal.direction
		goToSpotFacing(spot, dir) {
			resetPosition()
			Unit
		}

	}

	private fun startBoneAction(spot: Dog.DigSpot) {
		runScript(BoneDigAction(spot))
	}

	private fun selectBoneDig() {
		dog.boneState = Dog.BoneState.BONE
	}

	private fun startChestDig() {
		val action = BoneDigAction(dog.DigSpot(x = -470f, spot = SpotType.BenchSpot.TREE))
		action.setChestDig(true)
		runScript(action)
	}

	/**
	 * A cancelled stroll ends quietly; a finished one is followed by the walk-and-idle scene.
	 */
	private fun onTargetFinished(it: ActionContext) {
		if (it.isCancelled) return
		runScript(WalkAndIdleScene())
	}

	/**
	 * Music playing overrides human benches. Otherwise one human is picked at random among those
	 * whose bench key is set and whose cooldown has passed since the dog's last visit.
	 */
	private fun findBenchInteraction(): TargetScriptAnimal? {
		if (eventBus.isSet("music_play")) {
			return MusicBenchInteraction(this)
		}
		val found = ArrayList<BenchDog>()
		for (human in Human.getAll()) {
			val name = PositionResolver.getKey(human)
			if (!eventBus.isSet(name)) continue
			// The cooldown is redrawn for each human on every call: 1000 times an integer from 10
			// to 99. So the same human may qualify on one call and not the next.
			val cooldown = 1000L * Random.nextInt(10, 100)
			if (Clock.now() - dog.getLastVisit() > cooldown) {
				found.add(BenchDog(human, this))
			}
		}
		if (found.isNotEmpty()) {
			return TaskRunner.pickAny(found.toTypedArray())
		}
		return null
	}

	/**
	 * Bench visits are only considered while the dog's spot type is BENCH.
	 */
	private fun getBenchAction(): ScriptTarget? {
		if (spotType != SpotType.BenchSpot.BENCH) return null
		return findBenchInteraction()
	}

	override fun updateDogAction() {
		if (dog.boneState == Dog.BoneState.BONE) {
			val start = dog.getViewportWorldXRange().start
			// While carrying a bone, a dog beyond the viewport range start in the direction it
			// faces leaves. Otherwise it walks to a point inside the walk bounds and plays the
			// bone end scene.
			if (MathUtil.sign(dog.direction) * (dog.getWorldX() - start) > 0f) {
				runScript(Leave())
			} else {
				val x = getTargetX()
				runScript(GoTargetScript(WalkTarget(x, dog.digItem)))
				runScript(BoneEndScene())
			}
			return
		}
		if (dog.boneState == Dog.BoneState.SAUSAGE) {
			// With a sausage, the dog walks 100 to 200 units ahead of itself in its facing
			// direction, then eats.
			val x = dog.getWorldX() + MathUtil.sign(dog.direction) * (100 + Random.nextFloat() * 100)
			runScript(GoTargetScript(WalkTarget(x, dog.digItem)))
			runScript(EatSosiskaScene())
			return
		}
		val benchAction = getBenchAction()
		if (benchAction != null && benchAction.isAvailable()) {
			cachedAction = null
			runScript(GoTargetScript(benchAction))
			return
		}


		// Reusing cachedAction keeps repeated calls heading for the same stroll point. When
		// computeWalkTarget returns null, the cache is dropped and the raw action runs instead.
		val action = cachedAction ?: createDefaultAction()
		cachedAction = action
		val target = activityHelper.computeWalkTarget(action)
		if (target != null) {
			enqueueScript(GoTargetScript(target), onFinish = {
				onTargetFinished(it)
			})
			return
		}
		cachedAction = null
		runScript(GoTargetScript(action))
	}

	private fun createDefaultAction(): WalkTarget {
		val x = spotSearch.pickTargetX(side)
		val spotType = spotSearch.spotType
		return DogSpineAction(x, spotType)
	}

	/**
	 * Picks a random x in the walk bounds after widening them to include a point 40 units ahead of
	 * the dog. Example: bounds 0..500, side 2, ahead point 520 raises max to 520.
	 */
	private fun getTargetX(): Float {
		val range = getWalkBounds()
		val x = dog.getWorldX() + MathUtil.sign(side) * 40f
		// widen the walk bounds so the dog's position ahead of it stays inside
		if (side == 2) {
			if (x - range.max > 0f) {
				range.max = x
			}
		} else {
			if (range.min - x > 0f) {
				range.min = x
			}
		}
		return TaskRunner.pickInRange(range)
	}


	override fun subscribeEvents() {
		eventBus.addListener("beware_road", this)
		// Removed with the same references in onDispose.
		spineActor.onExit.y(::onExited)
	}

	override fun start() {
		subscribeEvents()
	}

	/**
	 * Only a dog that is not ready is reset, turned randomly and given a random spot. Any bench or
	 * music flag then forces BENCH. Starting off screen opposite its facing makes the dog walk
	 * into view.
	 */
	fun resetPosition() {
		if (!animal.isReady()) {
			animal.reset()
			animal.setDirection(if (randomStream.nextBoolean()) 1 else 2)
			animal.setSpotType(spotProvider.spots.spotType)
		}
		animal.setVisible(true)
		if (eventBus.isSet("music_play") || eventBus.isSet("grandpa_bench") || eventBus.isSet("grandma_bench")) {
			animal.setSpotType(SpotType.BenchSpot.BENCH)
		}

		animal.setWorldX(animal.getOffViewportWorldX(MathUtil.opposite(animal.direction)))
		finishSetup()
	}

	override fun onEvent(e: Any) {
		handleEvent(e)
	}

	/**
	 * A pending action takes the place of onReady; the check forbids having both. A ScriptTarget
	 * also gets a spine script that carries this script's flags.
	 */
	override fun performAction() {
		check(abs(actor.scale - 0.09374999f) < 1E-6f)

		val action = pendingAction
		if (action != null) {
			check(onReady == null)

			this.stopActor()
			action.applyTo(this.actor)
			if (action is ScriptTarget) {
				val script = action.createFor(animal) as ScriptSpineActor
				script.setFlags(flags)
				runScript(script)
			}
			return
		}
		onReady?.invoke(this)
	}


	/**
	 * Removes exactly what subscribeEvents added, so the two must stay paired.
	 */
	override fun onDispose() {
		eventBus.removeListener("beware_road", this)
		spineActor.onExit.r(::onExited)
	}

	fun handleEvent(event: Any) = handleEvent(event as EventBus.Event)

	/**
	 * Logs only in debug mode or while the spine actor waits; only "beware_road" changes
	 * behaviour.
	 */
	fun handleEvent(event: EventBus.Event) {
		if (isDebugMode || spineActor.isWaiting()) {
			p("===" + actor.getName() + ".onEvent(" + event.getName() + ")")
		}
		val name = event.getName()
		if (name == "beware_road") {
			retreat()
		}
	}

	/**
	 * Clearing cachedAction makes the next stroll target fresh after each exit.
	 */
	fun onExited(e: Actor2dEvent) {
		animal.setVisible(false)
		cachedAction = null
		chooseNextAction()
	}

	/**
	 * Plays the dog sound at volume 4 when the dig animation fires its "snd" event.
	 */
	inner class DinoSkullAction : AnimationCommand("scene/digs/dino_scull") {
		init {
			setListener { onDinoAnimEvent(it)
				Unit}
		}

		private fun onDinoAnimEvent(name: String) {
			if (name == "snd") {
				pathing.playAt("core/dog-05", volume = 4f)
			}
		}
	}



	/**
	 * The dog stands 40 units short of the dig x along its facing. A chest dig plays the chest
	 * clip. Otherwise there is a 10% chance of a find, split evenly between dino skull and helmet,
	 * and the ordinary bone scene otherwise.
	 */
	private inner class BoneDigAction(private val boneLocation: Dog.DigSpot) : DogScript() {
		private var chestDig: Boolean = false

		fun setChestDig(v: Boolean) {chestDig = v}

		override fun performAction() {
			val x = boneLocation.x - MathUtil.sign(dog.direction) * 40
			val action = WalkTarget(x, dog.digItem)
			action.setPlaced(true)
			runScript(GoTargetScript(action))
			if (chestDig) {
				playAnimation("scene/digs/chest")
			} else {
				if (Random.nextFloat() < 0.1f) {
					if (Random.nextFloat() < 0.5f) {
						enqueue(DinoSkullAction())
					} else {
						playAnimation("scene/digs/makedonian_helm")
					}
				} else {
					runScript(BoneScene())
				}
			}
			advanceCommands()
		}


	}

	/**
	 * On arrival the dog leaves with 70% chance, or else queues a turn to the other side; the
	 * context finishes either way.
	 */
	inner class DogSpineAction(x: Float, spotType: SpotType.BenchSpot) : ScriptTarget(x, spotType) {

		override fun createAction(spineActor: SpineActor): ActionContext {
			return DogDigActor()
		}

		private inner class DogDigActor : ActionContext() {

			override fun performAction() {
				if (Random.nextFloat() < 0.7f) {
					this@GrandpaDogScript.runScript(Leave())
				} else {
					this@GrandpaDogScript.enqueue(TurnCommand(MathUtil.opposite(this@GrandpaDogScript.side)))
				}
				finish()
			}
		}
	}

	companion object {

		private val digItems = listOf(SpotType.BenchSpot.ROAD, SpotType.BenchSpot.TREE, SpotType.BenchSpot.BACKYARD)
	}

	/**
	 * Returns a new Range each call, inset 50 units from both viewport edges, so getTargetX's
	 * widening is not kept.
	 */
	private fun getWalkBounds(): Range {
		val min = dog.getViewportSideWorldX(1) + 50f
		val max = dog.getViewportSideWorldX(2) - 50f
		return Range(min, max)
	}

	fun setPendingAction(action: WalkTarget?) {
		this.pendingAction = action
	}

	/**
	 * "chest" fixes the tree spot and facing 1. Every other value puts the dog near the road
	 * bounds' centre, and unknown names play the ordinary bone scene.
	 */
	fun playDemoBone(demoBone: String) {
		stopActor()
		if (demoBone == "chest") {
			dog.setDirection(1)
			dog.setSpotType(SpotType.BenchSpot.TREE)
			dog.setWorldZ(dog.surface.z)
			dog.setWorldX(-470f - MathUtil.sign(dog.direction) * 40)
			playAnimation("scene/digs/chest")
		} else {
			dog.setSpotType(SpotType.BenchSpot.ROAD)
			dog.setDirection(if (Random.nextBoolean()) 1 else 2)
			dog.setWorldX(getWalkBounds().center - MathUtil.sign(dog.direction) * 40)
			if (demoBone == "dinoSkull") {
				enqueue(DinoSkullAction())
			} else if (demoBone == "helmet") {
				playAnimation("scene/digs/makedonian_helm")
			} else {
				runScript(BoneScene())
			}
		}

	}

}
