/*
 * Runs a grandpa scene on a bench. He either starts seated or walks to the seat, sits, and then
 * loops clips that depend on variant: plain idles and sleep for 0, guitar for 1, balalaika for 2
 * and a book for 3. All work is queued as commands through enqueue, and chooseIdleAnim supplies
 * each new batch. Once rainStarted is set, that batch becomes the exit sequence instead. Bus
 * events wake a sleeping grandpa, steer his walk toward a tractor and answer interaction requests.
 * The looping music handle is shared through musicSound and stopped in dispose.
 */
package app.grandpa

import animation.AnimationOptions
import walk.WalkActor
import app.state.AnimationCommand
import app.state.FinishState
import app.state.MoveAction
import app.state.ScriptCommand
import app.state.SetAnimation
import app.state.SpawnAction
import app.state.WaitDoorState
import app.walk.SceneWalk
import audio.SoundHandle
import tasks.TaskRunner
import events.EventBus
import geom.Point
import kotlin.random.Random
import names.AnimationNames
import rs.lib.mp.gl.actor.Actor
import village.Human
import village.LandscapeScript as ScriptSpineActor
import village.direction

class GrandpaBench(private val variant: Int) : GrandpaBase("grandpa_bench"),
    EventBus.EventListener {

    /**
     * Once true it is never cleared, so the next chooseIdleAnim queues the exit sequence; it is
     * set by a rain event or by elapsed time.
     */
    private var rainStarted = false
    private var musicSound: SoundHandle? = null
    /**
     * Starts true so BookFearState.update posts nothing until that state's onStart clears it; it
     * is set back to true on the first post, so each fear clip sends book_fall at most once.
     */
    private var bookFallSent = true

    override fun start() {
        volume.setEnabled(false)
        companions.add(worldContext.grandma)
        spineActor.setTimeScale(0.65f)
        direction = 1
        // The seat x comes from the bench controller for this actor, while y is fixed at 65.
        val seatPosition = Point(worldContext.benchController.getSeatX(actor), 65.0f)
        // With flag 1 he is placed directly at node 34 plus the seat offset; otherwise he walks
        // there with an exact-offset move.
        if (hasFlag(1)) {
            setPositionToNodeWithOffset(34, seatPosition)
        } else {
            resetPosition()
            // The stretch is queued only when the body state asks for it and no scene walk is
            // running.
            if (bodyState.needsStretch() && !sceneWalk.isRunning()) enqueue(
                StretchState()
            )
            val moveAction = MoveAction(34, MoveAction.Type.MOVE_OFFSET_EXACT)
            moveAction.setOffset(seatPosition)
            enqueue(moveAction)
        }
        // SitState follows positioning in both branches, and the variant's start clip comes after
        // it; variant 0 has no start clip.
        enqueue(SitState())
        if (variant == 1) {
            enqueue(ActionState( "guitar/guitar_start"))
        } else if (variant == 2) {
            enqueue(ActionState( "balalayika/balalayka_start"))
        } else if (variant == 3) {
            enqueue(ActionState( "reading/book_start"))
        }
        eventBus.addListener("rain", this)
        eventBus.addListener("appear", this)
        eventBus.addListener("disappear", this)
        eventBus.addListener("dog_bark", this)
        eventBus.addListener("beware_road", this)
        eventBus.addListener("interaction_request", this)
        // Grandma coming within 100 units triggers onActorEntered, which may wake him.
        this.addApproach(ScriptSpineActor.ApproachData("grandma", distance = 100f))
        // Sticky announcement of this scene; dispose removes it.
        eventBus.post(EventBus.Event("grandpa_bench", this, sticky = true))
    }

    override fun onEvent(event: Any) {
        handleEvent(event as EventBus.Event)
    }

    fun handleEvent(event: EventBus.Event) {
        // Only beware_road and dog_bark fall through to the wake call at the end, because every
        // other branch returns early.
        when (event.name) {
            "beware_road", "dog_bark" -> {
            }
            "appear" -> {
                val sender = checkNotNull(event.sender)
                val actor = sender.actor
                if (actor.getName() == "tractor") {
                    sceneWalk.startWalk(SceneWalk.Mode.TARGET, sender.actor)
                }
                return
            }
            "disappear" -> {
                val actor = checkNotNull(event.sender).actor
                // Random walking resumes only if the departing tractor is the current walk target,
                // so another tractor leaving does not cancel an unrelated walk.
                if (actor.getName() == "tractor" && sceneWalk.currentTarget == actor) {
                    sceneWalk.startWalk(SceneWalk.Mode.RANDOM)
                }
                return
            }
            "rain" -> {
                rainStarted = true
                // Queued idle ActionStates, as judged by isIdleAction, are dropped, while other
                // commands stay in the queue ahead of the run animation.
                commandQueue.removeCommands { command -> isIdleAction(command) }
                enqueue(SetAnimation("run"))
                return
            }
            "interaction_request" -> {
                val sender = checkNotNull(event.sender)
                if (sender.actor == worldContext.grandma) {
                    // Grandma gets payload 1 only when she is idle and grandpa's current command
                    // is sleeping; otherwise she gets 0.
                    eventBus.post(
                        EventBus.Event(
                            "interaction_response",
                            this,
                            if (worldContext.grandma
                                    .isIdle() && isSleepingState()
                            ) 1 else 0
                        )
                    )
                    return
                }
                // A grandpa walker of type GRANDPA gets 1 only while isBenchIdleAllowed holds.
                if (sender.actor == worldContext.grandpa && sender is WalkActor && sender.humanType == Human.GRANDPA) {
                    eventBus.post(
                        EventBus.Event("interaction_response", this, if (isBenchIdleAllowed()) 1 else 0)
                    )
                }
                return
            }
            else -> return
        }
        // Reached only for beware_road and dog_bark, and the sender's actor must be non-null.
        val source = checkNotNull(event.sender?.actor)
        wakeGrandpa(source)
    }

    override fun onActorEntered(data: ScriptSpineActor.ApproachData) {
        val actor = checkNotNull(data.cachedActor)
        if (actor.getName() == "grandma") {
            wakeGrandpa(actor)
        }
    }

    private fun wakeGrandpa(source: Actor) {
        // Nothing happens unless track 0 shows the sleep-start or sleep loop clip. In that case he
        // turns toward the source for up to 8000, the queue is cleared, and the sleep finish is
        // queued followed by the three bench idles.
        if (listOf("bench/bench_sleep_start", "bench/bench_sleep").contains(spineActor.trackAnimationNames[0])) {
            sceneWalk.startWalkWithTimeout(SceneWalk.Mode.TARGET, source, 8000)
            commandQueue.clear()
            enqueue(ActionState( "bench/bench_sleep_finish"))
            enqueue(ActionState( benchIdleAnims[0]))
            enqueue(ActionState( benchIdleAnims[1]))
            enqueue(ActionState( benchIdleAnims[2]))
        }
    }

    override fun chooseIdleAnim() {
        // The time limit is 30 for the balalaika and 180 for the other variants, after which the
        // scene heads to its exit.
        if (elapsedTime > (if (variant == 2) 30.0f else 180.0f)) {
            rainStarted = true
        }
        if (rainStarted) {
            // Variant 0 plays the sleep finish clip here even when he was not asleep.
            if (variant == 0) enqueue(
                ActionState( "bench/bench_sleep_finish")
            ) else if (variant == 1) enqueue(
                ActionState( "guitar/guitar_finish")
            ) else if (variant == 2) enqueue(
                ActionState( "balalayika/balalayka_finish")
            ) else if (variant == 3) enqueue(
                ActionState( "reading/book_finish")
            )
            // Exit order: get up, spawn action 2, wait for the door, the exit command, then
            // FinishState.
            enqueue(GetUpState())
            enqueue(SpawnAction(2))
            enqueue(WaitDoorState())
            enqueue(createExitCommand())
            enqueue(FinishState())
            return
        }
        if (variant == 0) {
            // Variant 0 sleeps with chance 0.2. Otherwise there is a 0.8 chance of a random bench
            // idle, so the apple clip comes out at about 0.8 × 0.2 = 0.16 overall.
            if (Random.nextFloat() < 0.2f) {
                queueSleep()
            } else {
                enqueue(
                    ActionState(
                        if (Random.nextFloat() < 0.8f) TaskRunner.pick(
                            benchIdleAnims
                        ) else "bench/bench_idle_apple"
                    )
                )
            }
        } else if (variant == 1) {
            // One guitar clip is chosen per batch and repeated for the whole loop.
            val animGuitar = if (Random.nextFloat() < 0.5) "guitar/guitar" else "guitar/guitar2"
            // The range 0..n is inclusive, so the loop runs one more time than the drawn number.
            for (i in 0..randomStream.nextInt(2, 5)) {
                enqueue(ActionState( animGuitar))
            }
        } else if (variant == 2) {
            for (i in 0..randomStream.nextInt(2, 5)) {
                enqueue(ActionState( "balalayika/balalayka"))
            }
        } else if (variant == 3) {
            for (i in 0..randomStream.nextInt(7, 10)) {
                enqueue(ActionState( "reading/book_idle"))
                enqueue(BookLeafThroughState())
                // Out of 16 values, 0 adds a fear reaction, 1 or 2 a surprise, 3 or 4 an extra
                // leaf-through, and the other 11 add nothing.
                when (randomStream.nextInt(16)) {
                    0 -> enqueue(BookFearState())
                    1, 2 -> enqueue(BookSurpriseState())
                    3, 4 -> enqueue(ActionState( "reading/leaf_through"))
                }
            }
        }
    }

    override fun onUpdate(ms: Long) {
        super.onUpdate(ms)
        // A local copy lets the nullable var be used after the null check.
        val sound = musicSound
        if (sound != null) {
            soundPlayer.updateSound(sound)
        }
    }

    private fun isBenchIdleAllowed(): Boolean {
        // Bench idle is offered only for the plain variant, before rain, and while no behaviour
        // tree is set.
        return variant == 0 && !rainStarted
                && behaviorTree == null
    }

    private fun queueSleep() {
        enqueue(ActionState( "bench/bench_sleep_start"))
        // The inclusive loop queues n + 1 sleep loops between the start and finish clips.
        val n = randomStream.nextInt(8, 12)
        for (i in 0..n) {
            enqueue(BenchSleepState())
        }
        enqueue(ActionState( "bench/bench_sleep_finish"))
    }

    override fun getWalkAnimOverride(walkAnim: String, farRange: Boolean): String? {
        // For the sitting clip, far range swaps in rotation/0 and near range returns null; every
        // other walk animation defers to the base class.
        return if (walkAnim == "bench/bench_sit") {
            if (farRange) {
                "rotation/0"
            } else {
                null
            }
        } else {
            super.getWalkAnimOverride(walkAnim, farRange)
        }
    }

    override fun dispose() {
        // The music stops before base disposal, then the sticky events are removed along with this
        // listener.
        musicSound?.stop()
        super.dispose()
        eventBus.removeEvent("music_play")
        eventBus.removeEvent("grandpa_bench")
        eventBus.removeListener(this)
    }

    private fun isIdleAction(command: ScriptCommand): Boolean {
        // Only ActionStates count as idle; other command types such as BenchSleepState never
        // match, even though bench/bench_sleep is in idleAnims.
        return command is ActionState && idleAnims.contains(command.actionName)
    }

    override fun getTransitionTime(currentAnim: String, nextAnim: String): Float {
        // A repeated bench_sit blends over 0.1, a switch into the apple clip cuts with 0, and all
        // other pairs use the base timing.
        return if (currentAnim == nextAnim && currentAnim == "bench/bench_sit") 0.1f else if (nextAnim == "bench/bench_idle_apple") 0.0f else super.getTransitionTime(
            currentAnim, nextAnim
        )
    }

    override fun canPlayAnim(baseAnim: String): Boolean {
        // Names in BLOCKED_ANIMS are refused whatever the base class says.
        return !BLOCKED_ANIMS.contains(baseAnim) && super.canPlayAnim(baseAnim)
    }

    private fun isSleepingState(): Boolean {
        val current = commandQueue.current
        // && binds before ||, so this is true for a sleep-start ActionState or for any
        // BenchSleepState.
        return current is ActionState && current.actionName == "bench/bench_sleep_start" || current is BenchSleepState
    }

    /** The bench clip command under the name the duets use (BenchSleepStart, LieDownPetting). */
    fun BenchAnim(name: String): ActionState = ActionState(name)

    /** One seated idle loop, queued while a duet partner is still busy (BenchSleepLoop). */
    fun WaitAnim(): ActionState = ActionState(benchIdleAnims[0])

    /**
     * Plays one named clip non-looping on track 0 and advances the track and root motion each
     * update; onStart also drives the music handle and the music_play event.
     */
    inner class ActionState(@get:JvmName("getBenchActionName") val actionName: String) : ScriptCommand() {
        private val commandName: String

        override fun getCommandName(): String {
            return this.commandName
        }

        override fun update(ms: Float) {
            tickTrack(0, ms)
            updateRootMotion(ms)
        }

        override fun onStart() {
            // Only the two start clips post the sticky music_play event.
            if (actionName == "balalayika/balalayka_start" ||
                actionName == "guitar/guitar_start"
            ) {
                eventBus.post(EventBus.Event("music_play", this@GrandpaBench, sticky = true))
            }
            // A loop sound is loaded only while no handle is held, so repeated guitar or balalaika
            // clips do not stack sounds; a finish clip removes music_play and stops the handle.
            if (musicSound == null && (actionName == "guitar/guitar" || actionName == "guitar/guitar2")) {
                musicSound =
                    soundPlayer.loadAndPlay("village_guitar_loop.ogg", true)
            } else if (musicSound == null && actionName == "balalayika/balalayka") {
                musicSound = soundPlayer.loadAndPlay("balalaika.ogg", true)
            } else if (actionName == "guitar/guitar_finish" || actionName == "balalayika/balalayka_finish") {
                eventBus.removeEvent("music_play")
                musicSound?.stop()
            }
            // The clip starts after the sound bookkeeping, and it does not loop.
            animator.playAnimation(0, actionName, false)
        }

        init {
            commandName = "action($actionName)"
        }
    }

    inner class SitState : ScriptCommand() {
        private val commandName: String = "sit"

        override fun getCommandName(): String {
            return this.commandName
        }

        override fun update(ms: Float) {
            tickTrack(0, ms)
            updateRootMotion(ms)
        }

        override fun onStart() {
            animator.playAnimation(0, "bench/bench_sit", false)
        }
    }

    inner class GetUpState : ScriptCommand() {
        private val commandName: String

        override fun getCommandName(): String {
            return this.commandName
        }

        override fun update(ms: Float) {
            tickTrack(0, ms)
            updateRootMotion(ms)
        }

        override fun onStart() {
            // Getting up reuses the bench_sit clip, passed through AnimationOptions with the three
            // flags as given.
            animator.applyAnimation(0, AnimationOptions("bench/bench_sit", false, false, true))
        }

        init {
            commandName = "getup"
        }
    }

    inner class BenchSleepState : AnimationCommand("bench/bench_sleep") {
        private val commandName: String

        override fun getCommandName(): String {
            return commandName
        }

        override fun onStart() {
            // Each queued loop starts its own snore before the base command plays bench_sleep.
            soundPlayer.loadAndPlay("snore.ogg")
            super.onStart()
        }

        init {
            commandName = "bench/bench_sleep"
        }
    }

    inner class BookLeafThroughState : ScriptCommand() {
        private val commandName: String = "bookLeafThrough"

        override fun getCommandName(): String {
            return this.commandName
        }

        override fun update(ms: Float) {
            tickTrack(0, ms)
        }

        override fun onStart() {
            // The pick comes from a single-entry array, so the name is always leaf_through1.
            val sound = TaskRunner.pick(
                arrayOf<String>("leaf_through1")
            )
            // The page sound is delayed 1200 ms relative to the clip start.
            soundPlayer.playSoundAfter(1200L, "$sound.ogg")
            animator.playAnimation(0, "reading/leaf_through", false)
        }
    }

    inner class BookFearState : ScriptCommand() {
        private val commandName: String = "bookFear"

        override fun getCommandName(): String {
            return this.commandName
        }

        override fun update(ms: Float) {
            // Track time is checked before the tick advances it.
            val trackEntry = spineActor.trackEntries[0]
            if (!bookFallSent && trackEntry != null) {
                // frame 121 of the 30 fps animation
                if (trackEntry.trackTime >= 121 / 30.0f) {
                    bookFallSent = true
                    eventBus.post(EventBus.Event("book_fall", this@GrandpaBench))
                }
            }
            tickTrack(0, ms)
            updateRootMotion(ms)
            // World Z is set each frame to the projected nav y plus 1.
            this@GrandpaBench.actor.setWorldZ(nav.project(currentPosition).v[1] + 1.0f)
        }

        override fun onStart() {
            bookFallSent = false
            animator.playAnimation(0, "reading/reaction_fear", false)
        }
    }

    inner class BookSurpriseState : ScriptCommand() {
        private val commandName: String = "bookSurprise"

        override fun getCommandName(): String {
            return this.commandName
        }

        override fun update(ms: Float) {
            tickTrack(0, ms)
        }

        override fun onStart() {
            // One of two voice lines under ru/ is chosen at random.
            val sound = TaskRunner.pick(
                arrayOf<String>("nu_i_nu", "yo_mayo")
            )
            soundPlayer.loadAndPlay("ru/$sound.ogg")
            animator.playAnimation(0, "reading/reaction_surprise", false)
        }
    }

    companion object {
        /**
         * Indices 0 to 2 are read throughout the class, so this sequence must hold at least three
         * names.
         */
        private val benchIdleAnims = AnimationNames
            .buildSequence("bench/idle_", 3, 1)

        /**
         * isIdleAction consults this list to decide which queued clips rain discards.
         */
        private val idleAnims = arrayOf<String>(
            "bench/bench_sit",
            benchIdleAnims[0],
            benchIdleAnims[1],
            benchIdleAnims[2],
            "bench/bench_idle_apple",
            "bench/bench_idle_feed_chicken",
            "bench/bench_sleep",
            "balalayika/balalayka",
            "guitar/guitar",
            "guitar/guitar2",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise"
        )

        /**
         * These names are spread into BLOCKED_ANIMS below, so they are also refused by
         * canPlayAnim.
         */
        val benchSleepReactions =
            arrayOf<String>("bench/bench_sleep_reaction", "bench/bench_sleep_reaction2", "bench/bench_sleep_reaction3", "bench/bench_sleep_reaction4")

        /** The four sleep reactions, as BenchSleepStart asks for them. */
        fun sleepAnims(): Array<String> = benchSleepReactions

        private val BLOCKED_ANIMS =
            arrayOf<String>(
                "bench/bench_sleep_start",
                "bench/bench_sleep_finish",
                "bench/bench_sleep",
                "reading/book_idle",
                "reading/reaction_fear",
                "reading/reaction_surprise",
                "reading/reaction_thought",
                *benchSleepReactions
            )
    }
}
