/*
 * Moves an animal to a WalkTarget as a queued sequence of commands. execute has three branches: it
 * applies the target in place, it only turns for a target that has no position, or it queues a
 * stand pose, the walk animation and a SpawnAction to the target point. When the target is on
 * another level, the walk is preceded by leaving through a screen edge, then hiding, an optional
 * delay and a level change. When the queue resumes, chooseNextStep picks an exit from the target.
 * It either takes that exit directly or first plays the target's own script and takes the exit
 * when that script finishes.
 */
package village.animal.script

import action.ActionContext
import app.state.IdleState
import app.state.SetAnimation
import app.state.SpawnAction
import platform.Platform
import util.MathUtil
import geom.Point
import level.Level
import log.Log
import spine.SpineActor
import tasks.TaskRunner
import village.ActivityResult
import village.DebugDestinationActor
import village.ScriptTarget
import village.WalkTarget
import village.direction
import village.map.VillageLevel
import village.Activity
import app.state.TurnCommand

class GoTargetScript(private val target: WalkTarget) : Activity("goTarget") {
    /**
     * When true, execute applies the target to the actor in place instead of walking, the same as
     * flag bit 0.
     */
    var busy = false
    /**
     * The animation name given to SetAnimation for both the level-exit walk and the final walk;
     * both setters below write it.
     */
    var walkActivity = "walk"
    /**
     * Starts equal to Platform.isDebug and decides whether the debug destination marker is shown.
     */
    private var attachToParent = Platform.isDebug

    /**
     * Created on first access; doDispose also reads it, so disposal creates it if it was never
     * shown.
     */
    private val view: DebugDestinationActor by lazy {
        DebugDestinationActor(villageLandscape)
    }

    /**
     * Passes on every activity id.
     */
    override fun handleActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun onResume() {
        // A target script that replaced this one (runScript on the parent) has finished it already.
        if (isFinished()) return
        chooseNextStep()
    }

    override fun doDispose() {
        view.parent?.removeChild(view)
    }

    override fun execute() {
        // A cat aimed at a specific level other than its own is treated as a broken state: its
        // fields are logged and execution stops with an exception.
        if (animal.name == "cat" && target.levelId != Level.Id.ANY) {
            if (animal.levelId != target.levelId) {
                Log.putBoolean("cat.isDisposed", animal.isDisposed)
                Log.putString("cat.levelId", animal.levelId.value)
                Log.putString("target.levelId", target.levelId.value)
                Log.putString("cat.activity", animal.activity)
                Log.putString("cat.goingActivity", animal.goingActivity)
                Log.putString("target", target.toString())
                Log.putString("script", animal.script?.toString())
                throw IllegalStateException("cat level mismatch to target level")
            }
        }
        if (!spineActor.isInitialized) {
            spineActor.initialize()
        }
        if (!spineActor.isVisible) {
            spineActor.isVisible = true
        }
        // Flag bit 0 or busy: apply the target in place instead of walking there
        if (hasFlag(1) || busy) {
            target.applyTo(spineActor)
            chooseNextStep()
            return
        }

        // If the facing already matches, no command is queued and the next step is chosen at once.
        if (!target.hasPosition) {
            // direction only
            if (actor.direction != target.direction) {
                enqueue(animal.createPoseScript(PoseType.STAND))
                enqueue(TurnCommand(target.direction))
                return
            }
            chooseNextStep()
            return
        }

        // Leave the current level through the nearer screen edge first
        if (target.levelId != Level.Id.ANY && target.levelId != animal.levelId) {
            enqueue(animal.createPoseScript(PoseType.STAND))
            var exitDirection = animal.direction
            // The exit flips to the opposite edge only when that edge is nearer by more than 100.
            // For example, worldX 300 with the back edge at 0 (distance 300) and the front edge at
            // 1000 (distance 700) gives 300 + 100 < 700, so the animal turns and exits backwards.
            if (Math.abs(animal.worldX - animal.getOffViewportWorldX(MathUtil.reverse(exitDirection))) + 100.0f
                < Math.abs(animal.worldX - animal.getOffViewportWorldX(exitDirection))
            ) {
                exitDirection = MathUtil.reverse(exitDirection)
                enqueue(TurnCommand(exitDirection))
            }
            enqueue(SetAnimation(walkActivity))
            enqueue(SpawnAction(Point(animal.getOffViewportWorldX(exitDirection), animal.worldZ)))
            // Runs after the walk to the edge, so the animal is hidden while off screen.
            queueCallback { hideActor(this, it) }
            val delay = animal.getLevelChangeDelay(target.levelId)
            // A delay of 0 queues no wait.
            if (delay != 0L) {
                enqueueDelay(delay)
            }
            // A val copy gives the callback a fixed value instead of the var.
            val finalDirection = exitDirection
            // Runs after the hide and the delay; the walk queued below then starts on the new
            // level.
            queueCallback { applyLevelChange(this, finalDirection, it) }
        }

        movement.setInertia(SpineActor.Inertia.NO_INERTIA)
        // direction here is a local that shadows the script's own direction and is used only for
        // the walk.
        var (worldX, direction) = target.computeXAndDirection(this)
        val worldZ = target.computeZ(this)
        enqueue(animal.createPoseScript(PoseType.STAND))
        enqueue(SetAnimation(walkActivity))
        if (attachToParent) {
            actor.requireParent().addChild(view)
            // The marker sits one unit further in z than the walk point.
            view.setWorldPositionXZ(Point(worldX, worldZ + 1f))
        }
        val walk = SpawnAction(Point(worldX, worldZ))
        walk.isRunning = target.isRunning
        walk.speed = target.speed
        walk.tolerance = target.tolerance
        walk.direction = direction
        enqueue(walk)
        enqueue(IdleState(0))
    }

    private fun chooseNextStep() {
        // Only exits that accept the current direction are candidates; next is null when
        // TaskRunner.pick returns null, and then no exit is used.
        val next = target.exits
            .filter { it.accepts(direction) }
            .toTypedArray()
            .let { TaskRunner.pick(it) }
        val exit = next?.direction
        // Taking exit 3 from the backyard or exit 4 from the road is rejected after logging;
        // TransitionScript and useExit repeat the same check.
        if (exit != null && exit == 3 && animal.level.id == VillageLevel.Id.BACKYARD) {
            Log.putString("animal.name", animal.name)
            Log.putString("target.level", target.levelId.value)
            Log.putString("target", target.toString())
            Log.putString("direction", MathUtil.directionName(direction))
            var s = ""
            for (id in target.exits) {
                s += ", $id"
            }
            Log.putString("outDirections", s)
            throw IllegalStateException("up from backyard")
        }
        if (exit != null && exit == 4 && animal.level.id == VillageLevel.Id.ROAD) {
            Log.putString("animal.name", animal.name)
            Log.putString("target.level", target.levelId.value)
            Log.putString("target", target.toString())
            Log.putString("direction", MathUtil.directionName(direction))
            var s = ""
            for (id in target.exits) {
                s += ", $id"
            }
            Log.putString("outDirections", s)
            throw IllegalStateException("down from road")
        }
        // A plain target always advances the queue, whether or not an exit was found.
        if (target !is ScriptTarget) {
            if (exit != null) {
                useExit(exit)
            }
            advanceCommands()
            return
        }
        // An unscripted ScriptTarget advances only when an exit exists; with no exit it returns
        // without advancing.
        if (!target.isScripted) {
            if (exit != null) {
                useExit(exit)
                advanceCommands()
            }
            return
        }
        if (target.levelId != Level.Id.ANY) {
            val currentAnimal = spineActor as? ScriptedAnimal
            if (currentAnimal != null && target.levelId != currentAnimal.level.id) {
                val targetSpot = target.levelId
                val animalSpot = currentAnimal.level.id
                val targetType = target::class
                throw IllegalStateException("target.levelId=$targetSpot mismatch to s.level.id=$animalSpot, target=$targetType")
            }
        }

        // The exit is chosen now but applied only when the target's script finishes, through
        // finishTransition.
        val script = target.createScript(animal)
        script.onFinish = { finishTransition(exit, this, it) }
        playScript(script)
    }

    /**
     * Vertical directions play a TransitionScript to another level; other directions only turn
     * when facing differs. Nothing happens when spineActor is not a ScriptedAnimal.
     */
    private fun useExit(direction: Int) {
        // The current level must be a concrete level before any exit is taken.
        if (animal.level.id == Level.Id.ANY) {
            error("Check failed.")
        }
        (spineActor as? ScriptedAnimal).let {
            if (it != null && MathUtil.isVertical(direction)) {
                if (direction == 3 && it.level.id == VillageLevel.Id.BACKYARD) {
                    Log.putString("animal.name", it.name)
                    Log.putString("target", target.toString())
                    throw IllegalStateException("up from backyard")
                }
                if (direction == 4 && it.level.id == VillageLevel.Id.ROAD) {
                    Log.putString("animal.name", it.name)
                    throw IllegalStateException("down from road")
                }

                playScript(TransitionScript(direction))
            } else if (direction != this.direction) {
                enqueue(TurnCommand(direction))
            }
        }
    }

    /**
     * JvmName keeps this function from clashing on the JVM with the setter generated for the
     * walkActivity property.
     */
    @JvmName("setWalkActivityValue") fun setWalkActivity(value: String) {
        walkActivity = value
    }

    fun setMoveAnimation(value: String) {
        walkActivity = value
    }

    companion object {
        /**
         * Runs as the onFinish of a target script: it takes the exit chosen before the script
         * began, then advances this script's queue.
         */
        private fun finishTransition(exit: Int?, s: GoTargetScript, c: ActionContext) {
            if (exit != null) {
                s.useExit(exit)
            }
            s.advanceCommands()
        }

        /**
         * Puts the animal on the target level facing back from its exit direction. It is placed at
         * the off-viewport edge opposite its new facing, so it enters from that side.
         */
        private fun applyLevelChange(s: GoTargetScript, direction: Int, c: ActionContext) {
            if (s.animal.levelId != s.target.levelId && s.animal.name == "cat") {
                error("Unexpected cat level change")
            }
            s.animal.levelId = s.target.levelId
            s.animal.direction = MathUtil.reverse(direction)
            s.animal.worldX = s.animal.getOffViewportWorldX(MathUtil.reverse(s.animal.direction))
            s.animal.isVisible = true
        }

        private fun hideActor(s: GoTargetScript, c: ActionContext) {
            s.animal.isVisible = false
        }
    }

}
