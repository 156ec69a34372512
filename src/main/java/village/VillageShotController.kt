/*
 * Stages the village scene for two still shots and three seasonal tracks. playShot and playTrack
 * pick a private routine by id. Each routine registers per-character callbacks through whenLoaded
 * on the arena's grandpa, grandma, dog, cat, cow or horse, so the posing, animating and tinting
 * happen inside those callbacks rather than at call time. Shot poses come from numbered tiles of
 * the arena's NavGraph plus fixed offsets, with a track 0 animation stopped at a fixed track time.
 * Tracks attach behaviour actors instead, and playTrack also rewrites the mist for any track id.
 */
package village

import spine.SpineActor
import cat.CatIdleBehavior
import cat.CatLyingBehavior
import color.ColorTransform
import common.ActionResult
import common.Flags
import cow.GrazeEffect
import app.behavior.scene.DigBehavior
import dog.TrailBehavior
import dog.WalkerBehavior
import game.GameState
import geom.Point
import grandma.GrandmaMilkCow
import village.ScriptSpineActor
import grandpa.GrandpaAutumn
import app.grandpa.GrandpaFishing
import grandpa.GrandpaJump
import grandpa.GrandpaRunThrough
import navigation.NavGraph
import horse.RunBehavior
import rs.core.logInfo
import rs.core.task.DelayTask
import rs.core.task.TaskEvent
import slots.SlotNames

/**
 * Holds no state of its own; landscape and tile grid are read through arena on every access.
 */
class VillageShotController(private val arena: VillageArena) {
  fun getLandscape(): VillageLandscape = arena.landscape

  val tileGrid: NavGraph
    get() = arena.tileGrid

  /**
   * An id matching neither branch is only logged and nothing is staged.
   */
  fun playShot(shotId: String) {
    logInfo("[" + getLandscape().context.id + "] shot: " + shotId)
    when (shotId) {
      "village_summer" -> applySummerShot()
      "village_new_year" -> applyNewYearShot()
    }
  }

  /**
   * An id other than summer, winter or autumn applies no track, but the mist block below still
   * runs and switches the mist off.
   */
  fun playTrack(trackId: String) {
    logInfo("[" + getLandscape().context.id + "] track: " + trackId)
    when (trackId) {
      "summer" -> applySummerTrack()
      "winter" -> applyWinterTrack()
      "autumn" -> applyAutumnTrack()
    }

    // Mist is enabled only for autumn, yet intensity, distance and softness are written on every
    // call, overwriting any earlier values even while the mist is off.
    getLandscape().scene.effects.mist.apply {
      this.enabled = trackId == "autumn"
      this.intensity = 0.16f
      this.distance = 250f
      this.softness = 0.5f
    }
  }

  private fun applySummerShot() {
    arena.grandpa.whenLoaded (::setupSleepingOnBench)
    arena.grandma.whenLoaded (::setupIdleOnBench)
    arena.dog.whenLoaded (::setupLyingIdle)
    arena.cat.whenLoaded (::setupTreeIdle)
    arena.cow.whenLoaded (::setupGrazingSheep)
  }

  /**
   * Uses the same tile 34 and +65 z offset as setupSleepingOnBench, so two actors on the bench are
   * told apart only by benchController.getSeatOffset for each actor.
   */
  private fun setupIdleOnBench(actor: SpineActor): ActionResult {
    val point = tileGrid.getTile(34).position
    actor.worldX = point.coords()[0] + arena.benchController.getSeatOffset(actor)
    actor.worldZ = point.coords()[1] + 65f
    actor.visible = true
    actor.direction = 1
    // The entry is stopped and then set to track time 0 (0 / 30f), leaving bench/idle at its start
    // rather than playing on.
    val entry = actor.spineObject.setAnimation(0, "bench/idle", false)
    entry.stop()
    entry.setTrackTime(0 / 30f)
    return ActionResult.Done
  }

  private fun setupSleepingOnBench(actor: SpineActor): ActionResult {
    val point = tileGrid.getTile(34).position
    actor.worldX = point.coords()[0] + arena.benchController.getSeatOffset(actor)
    actor.worldZ = point.coords()[1] + 65f
    actor.visible = true
    actor.direction = 1
    val entry = actor.spineObject.setAnimation(0, "bench/bench_sleep_start", false)
    entry.stop()
    // 60 / 30f gives track time 2.0, so the sleep-start animation is left partway in instead of at
    // its first pose.
    entry.setTrackTime(60 / 30f)
    return ActionResult.Done
  }

  private fun setupLyingIdle(actor: SpineActor): ActionResult {
    val point = tileGrid.getTile(5).position
    actor.worldX = point.coords()[0] + 180f
    actor.worldZ = point.coords()[1]
    actor.visible = true
    actor.direction = 1
    val entry = actor.spineObject.setAnimation(0, "idle/lie_default", false)
    entry.stop()
    entry.setTrackTime(0 / 30f)
    return ActionResult.Done
  }

  private fun setupTreeIdle(actor: SpineActor): ActionResult {
    // The cat is placed exactly on tile 8, with none of the fixed offsets the other poses add.
    actor.setWorldPositionXZ(tileGrid.getTile(8).position)
    actor.visible = true
    actor.direction = 2
    val entry = actor.spineObject.setAnimation(0, "idle/tree_idle", false)
    entry.stop()
    entry.setTrackTime(0 / 30f)
    return ActionResult.Done
  }

  private fun setupGrazingSheep(actor: SpineActor): ActionResult {
    val point = tileGrid.getTile(42).position
    actor.worldX = point.coords()[0] + 150f
    actor.worldZ = point.coords()[1]
    actor.visible = true
    actor.direction = 1
    val spine = actor.spineObject
    // The ground tint for the actor's distanceMeters is written into the requested transform and
    // only applied by applyColorTransform, so the order must stay request, tint, apply.
    val transform = spine.requestColorTransform()
    getLandscape().view.groundTint.applyGround(transform, actor.distanceMeters, "ground")
    spine.applyColorTransform()
    val entry = spine.setAnimation(0, "pasture/default_head_pinching_grass", false)
    entry.stop()
    entry.setTrackTime(0 / 30f)
    return ActionResult.Done
  }

  private fun applyNewYearShot() {
    GameState.shotMode = true
    // checkNotNull throws IllegalStateException when the arena has no extra spine object; it is
    // added under extraActor only while it has no parent, so a repeated call does not add it
    // again.
    val spine = checkNotNull(arena.extraSpineObject)
    if (spine.parent == null) {
      arena.extraActor.addChild(spine)
    }
    getLandscape().context.environment.light.setLevel(0.25)
    getLandscape().context.tint.setColor(7109002)
    val camera = getLandscape().view.camera
    // Focus sits at 68% of the camera width and 100 dp-scaled units above the bottom: with width
    // 1000, height 600 and dpScale 2 that is (680, 400).
    camera.focusPoint = Point(camera.width * 0.68f, camera.height - 100 * getLandscape().view.dpScale)
    camera.fieldOfView = 60f
    camera.invalidate()
    camera.validate()
    arena.overlay.visible = false
    spine.isPlaying = false
    // The cast fails if the parent is not a SpineActor and checkNotNull fails if there is none;
    // the parent is then turned to direction 2, shifted +40 in x and made non-interactive.
    val parent = checkNotNull(spine.parent as SpineActor?)
    parent.direction = 2
    parent.x = parent.x + 40f
    parent.y = parent.y + 0f
    parent.setInteractive(false)
    // The tint with factor 1f is written into the requested transform and set back with
    // setColorTransform; every character in this shot repeats this request, tint, set sequence.
    val transform = spine.requestColorTransform()
    ColorTransform.tint(transform, 8422819, 1f)
    spine.setColorTransform(transform)
    val depthRange = getLandscape().depthRange
    depthRange.setNear(550f)
    depthRange.setFar(690f)
    val actorList = getLandscape().actorList
    // Every entry is first put into manual mode and switched off, so only the three chosen below
    // end up on whatever their earlier state was.
    for (entry in actorList.entries) {
      val toggle = entry.toggle
      toggle.manual = true
      toggle.setOn(false)
    }
    // Only the first, third and fourth entries stay switched on
    actorList.entries[0].toggle.setOn(true)
    // Indexing entries[3] needs at least four entries in actorList, otherwise the call fails.
    actorList.entries[2].toggle.setOn(true)
    actorList.entries[3].toggle.setOn(true)
    getLandscape().sky.setHeight(60f)
    // A new Point is built from tile 0 and shifted +50 on its second coordinate: with tile 0 at
    // (a, b), grandma stands at (a, b + 50) and grandpa at (a - 80, b + 50), while the cat repeats
    // the +50 from tile 0 itself to reach (a - 140, b + 50).
    var point = tileGrid.getTile(0).position
    point = Point(point)
    point.coords()[0] = point.coords()[0] + 0f
    point.coords()[1] = point.coords()[1] + 50f
    // Grandpa and grandma share elderTint; dog and cat share petTint.
    val elderTint = 11579568
    val petTint = 11117711
    // The lambdas capture point and the tints, so these values are used whenever each character's
    // callback runs.
    arena.grandpa.whenLoaded { setupNewYearGrandpa(point, elderTint, it) }
    arena.grandma.whenLoaded { setupNewYearGrandma(point, elderTint, it) }
    arena.dog.whenLoaded { setupHowlingDog(petTint, it) }
    arena.cat.whenLoaded { setupLickingCat(petTint, it) }
  }

  private fun setupNewYearGrandpa(point: Point, tint: Int, actor: SpineActor): ActionResult {
    val spine = actor.spineObject
    val slotNames = SlotNames.all()
    // Every slot from SlotNames.all() gets the same eight-value transform before the skin changes,
    // so all slots start from one shared value.
    for (slotName in slotNames) {
      spine.setSlotColorTransform(slotName, floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
    }
    actor.spineObject.skeleton.setSkin("winter2")
    // setToSetupPose follows setSkin so the skeleton is reset under winter2 before the animation
    // is set.
    spine.skeleton.setToSetupPose()
    actor.worldX = point.coords()[0] - 80f
    actor.worldZ = point.coords()[1]
    actor.direction = 2
    val entry = spine.setAnimation(0, "patty_cake/confused", false)
    entry.stop()
    // 124 / 30f is about 4.13; grandma is held at the same point of patty_cake/confused.
    entry.setTrackTime(124 / 30f)
    val transform = spine.requestColorTransform()
    ColorTransform.tint(transform, tint, 1f)
    spine.setColorTransform(transform)
    return ActionResult.Done
  }

  private fun setupNewYearGrandma(point: Point, tint: Int, actor: SpineActor): ActionResult {
    // Grandma takes the winter skin and stands on point itself, 80 to the right of grandpa.
    actor.spineObject.skeleton.setSkin("winter")
    actor.worldX = point.coords()[0]
    actor.worldZ = point.coords()[1]
    actor.direction = 1
    val spine = actor.spineObject
    val entry = spine.setAnimation(0, "patty_cake/confused", false)
    entry.stop()
    entry.setTrackTime(124 / 30f)
    val transform = spine.requestColorTransform()
    ColorTransform.tint(transform, tint, 1f)
    spine.setColorTransform(transform)
    return ActionResult.Done
  }

  private fun setupHowlingDog(tint: Int, actor: SpineActor): ActionResult {
    // The dog is placed from tile 13 at x - 90 and z - 540, and 56 / 30f leaves idle/howls at
    // about 1.87.
    val point = tileGrid.getTile(13).position
    actor.worldX = point.coords()[0] - 90f
    actor.worldZ = point.coords()[1] - 540f
    actor.visible = true
    actor.direction = 1
    val spine = actor.spineObject
    val entry = spine.setAnimation(0, "idle/howls", false)
    entry.stop()
    entry.setTrackTime(56 / 30f)
    val transform = spine.requestColorTransform()
    ColorTransform.tint(transform, tint, 1f)
    spine.setColorTransform(transform)
    return ActionResult.Done
  }

  /**
   * As with the two elders, the visible flag is left as it was; only the dog in this shot sets it.
   */
  private fun setupLickingCat(tint: Int, actor: SpineActor): ActionResult {
    val point = tileGrid.getTile(0).position
    actor.worldX = point.coords()[0] - 140f
    actor.worldZ = point.coords()[1] + 50f
    actor.direction = 2
    val spine = actor.spineObject
    val entry = spine.setAnimation(0, "sit/sit_lick_front_start", false)
    entry.stop()
    entry.setTrackTime(0 / 30f)
    val transform = spine.requestColorTransform()
    ColorTransform.tint(transform, tint, 1f)
    spine.setColorTransform(transform)
    return ActionResult.Done
  }

  /**
   * The cat gets nothing in summer; the other four characters each receive one actor.
   */
  private fun applySummerTrack() {
    arena.grandpa.whenLoaded(::addFishingStates)
    arena.grandma.whenLoaded(::addShelfItem)
    arena.dog.whenLoaded(::addWalkerActor)
    arena.cow.whenLoaded(::addGrazeEffect)
  }

  private fun addFishingStates(actor: SpineActor): ActionResult {
    // naked_flowers is removed before the fishing actor is added; the fishing actor carries flag
    // value 1 and the goldenFish kind.
    arena.grandpa.removeFlowers("naked_flowers")
    val fishing = GrandpaFishing()
    fishing.setFlags(1)
    fishing.fishKind = "goldenFish"
    arena.grandpa.addActor(fishing)
    return ActionResult.Done
  }

  private fun addShelfItem(actor: SpineActor): ActionResult {
    val script = ScriptSpineActor(0)
    script.setFlags(1)
    arena.grandma.addActor(script)
    return ActionResult.Done
  }

  private fun addWalkerActor(actor: SpineActor): ActionResult {
    // arena.tileGrid is the same graph the tileGrid property returns; the dog starts at tile 18
    // shifted -180 in x and -10 in z before WalkerBehavior is attached.
    val point = arena.tileGrid.getTile(18).position
    actor.worldX = point.coords()[0] - 180f
    actor.worldZ = point.coords()[1] - 10f
    actor.visible = true
    actor.direction = 2
    val behavior = WalkerBehavior()
    arena.dog.addActor(behavior)
    return ActionResult.Done
  }

  private fun addGrazeEffect(actor: SpineActor): ActionResult {
    val effect = GrazeEffect(0)
    effect.setName("far_graze")
    arena.cow.addActor(effect)
    return ActionResult.Done
  }

  private fun applyWinterTrack() {
    arena.grandpa.whenLoaded(::scheduleRunThrough)
    arena.grandma.whenLoaded(::addFoodItem)
    arena.dog.whenLoaded(::addTrailBehavior)
    arena.cat.whenLoaded(::addLyingBehavior)
    arena.horse.whenLoaded(::scheduleFarWalk)
  }

  private fun scheduleRunThrough(actor: SpineActor): ActionResult {
    val runThrough = GrandpaRunThrough()
    runThrough.setFlags(1)
    runThrough.setName("run_through")

    // The delay is started here and calls startJump when it finishes, so the jump actor reaches
    // grandpa later, while run_through is added right away below.
    val delay = DelayTask(2700L)
    delay.setOnFinishCallbackFun { startJump(it) }
    delay.start()

    arena.grandpa.addActor(runThrough)
    return ActionResult.Done
  }

  /**
   * The event is not read; each call adds a fresh GrandpaJump named jump.
   */
  private fun startJump(event: TaskEvent): ActionResult {
    val jump = GrandpaJump()
    jump.setFlags(1)
    jump.setName("jump")
    arena.grandpa.addActor(jump)
    return ActionResult.Done
  }

  private fun addFoodItem(actor: SpineActor): ActionResult {
    // Grandma gets no new actor in winter; Flags.of(3) is applied to her directly.
    arena.grandma.applyFlags(Flags.of(3))
    return ActionResult.Done
  }

  private fun addTrailBehavior(actor: SpineActor): ActionResult {
    val behavior = TrailBehavior(0L)
    arena.dog.addActor(behavior)
    return ActionResult.Done
  }

  private fun addLyingBehavior(actor: SpineActor): ActionResult {
    val behavior = CatLyingBehavior()
    arena.cat.addActor(behavior)
    return ActionResult.Done
  }

  private fun scheduleFarWalk(actor: SpineActor): ActionResult {
    val behavior = RunBehavior(6)
    behavior.setName("far_walk")
    arena.horse.addActor(behavior)
    return ActionResult.Done
  }

  private fun applyAutumnTrack() {
    // Grandma is not registered here; her actor comes through the cow's callback in
    // queueMilkDelivery.
    arena.grandpa.whenLoaded(::applyAutumnShot)
    arena.cow.whenLoaded(::queueMilkDelivery)
    arena.cat.whenLoaded(::addIdleBehavior)
    arena.dog.whenLoaded(::addDigBehavior)
  }

  private fun applyAutumnShot(actor: SpineActor): ActionResult {
    // removeAll runs before the autumn actor is added, so grandpa's earlier actors are cleared
    // without removing the new one.
    arena.grandpa.removeAll()
    val autumn = GrandpaAutumn(1)
    autumn.setFlags(1)
    autumn.setName("autumn")
    arena.grandpa.addActor(autumn)
    return ActionResult.Done
  }

  private fun queueMilkDelivery(actor: SpineActor): ActionResult {
    // The cow actor is not used; this only registers deliverMilk on grandma, so the milk actor is
    // added after the cow's callback and then grandma's have run.
    arena.grandma.whenLoaded(::deliverMilk)
    return ActionResult.Done
  }

  private fun deliverMilk(actor: SpineActor): ActionResult {
    val milkCow = GrandmaMilkCow()
    milkCow.setVariant("instant_milk")
    // Flags are passed here as Flags.of(3), whereas the other track actors get the plain value 1
    // through setFlags.
    milkCow.setFlags(Flags.of(3))
    arena.grandma.addActor(milkCow)
    return ActionResult.Done
  }

  private fun addIdleBehavior(actor: SpineActor): ActionResult {
    val behavior = CatIdleBehavior()
    arena.cat.addActor(behavior)
    return ActionResult.Done
  }

  private fun addDigBehavior(actor: SpineActor): ActionResult {
    val behavior = DigBehavior()
    arena.dog.addActor(behavior)
    return ActionResult.Done
  }
}

/**
 * The script the summer shot gives grandma (`ScriptSpineActor(0)`): she keeps her place by the
 * shelf, an activity with nothing queued, so the shot stays still.
 */
private fun ScriptSpineActor(@Suppress("UNUSED_PARAMETER") variant: Int): ScriptSpineActor =
    object : grandma.GrandmaActivity("shelf") {}
