/*
 * Checks how a landscape script's command queue runs on grandpa: commands run in order, waits and
 * clip lengths set when each runs, refills come from onReset, and pending commands merge into the
 * queue. Each test queues commands into a bare LandscapeScript, hands it to grandpa, advances the
 * host clock and reads a log of (label, host time) pairs. Test mode is switched on before the host
 * starts and off only after it stops, so every test runs wholly inside it.
 */
package core

import app.state.AnimationCommand
import app.state.FinishState
import command.CallbackCommand
import example.VillageHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import platform.Platform
import village.LandscapeScript

/** The script core on grandpa, in a village attached by the example host with the actors not started (test mode). */
class CoreScriptTest {
    private val host = VillageHost()
    /**
     * Each entry is a label and the host time at which it ran, so list order shows run order and
     * time differences show spacing.
     */
    private val log = ArrayList<Pair<String, Long>>()

    @Before
    fun start() {
        Platform.isTestMode = true
        host.start()
    }

    @After
    fun stop() {
        host.stop()
        Platform.isTestMode = false
    }

    /**
     * The time is read when the queue runs the callback, not when the command is built.
     */
    private fun note(what: String) = CallbackCommand { log.add(what to host.timeMs) }

    private fun names() = log.map { it.first }

    /**
     * Takes the first entry with that label and throws if there is none, which fails the test.
     */
    private fun timeOf(what: String) = log.first { it.first == what }.second

    @Test
    fun queueRunsCommandsInOrderRefillsAndFinishesFreeingTheActor() {
        var resets = 0
        val script = object : LandscapeScript("core_test") {
            // The queue ran dry: first refill with one more step, then end the script.
            override fun onReset() {
                // resets++ compares the old value, so the first call sees 0 and refills while the
                // second sees 1 and finishes. That leaves resets at 2, the number checked below.
                if (resets++ == 0) enqueue(note("refill")) else enqueue(FinishState())
            }
        }
        script.enqueue(note("a"))
        // Between "a" and "b" the log should show about 500 ms; the check below allows 480..560
        // because the clock moves in advance steps.
        script.enqueueWait(500)
        script.enqueue(note("b"))
        val grandpa = host.arena.grandpa
        grandpa.runScript(script) { log.add("done" to host.timeMs) }
        // Registered after runScript; the expected order puts "free" after the script's "done"
        // callback.
        grandpa.whenFree { log.add("free" to host.timeMs) }
        assertTrue(grandpa.isBusy())

        // 2000 ms covers both notes, the 500 ms wait, both resets and the finish.
        host.advance(2000)

        assertEquals(listOf("a", "b", "refill", "done", "free"), names())
        assertTrue(timeOf("b") - timeOf("a") in 480L..560L)
        assertEquals(2, resets)
        assertTrue(script.isFinished())
        assertFalse(script.isCancelled)
        assertFalse(grandpa.isBusy())
        assertNull(grandpa.getScript())
    }

    @Test
    fun animationCommandEndsAtItsClipEndAndFiresItsEvents() {
        // spine/grandpa.txt: "fishing_finish 2.5 turn@1.6" (an unlisted clip would last 1 s).
        val script = object : LandscapeScript("core_test") {}
        val clip = AnimationCommand("fishing_finish")
        clip.setOnEvent { name -> log.add(name to host.timeMs) }
        script.enqueue(note("start"))
        script.enqueue(clip)
        script.enqueue(note("end"))
        script.enqueue(FinishState())
        host.arena.grandpa.runScript(script)

        host.advance(4000)

        assertEquals(listOf("start", "turn", "end"), names())
        assertTrue(timeOf("turn") - timeOf("start") in 1560L..1680L)
        // With a 2.5 s clip, "end" comes about 2500 ms after "start"; "turn" comes at about 1600
        // ms.
        assertTrue(timeOf("end") - timeOf("start") in 2480L..2600L)
        assertTrue(script.isFinished())
    }

    @Test
    fun askingWhetherTheQueueHoldsACommandKeepsItQueued() {
        val script = object : LandscapeScript("core_test") {}
        script.enqueue(note("a"))
        script.enqueue(FinishState())
        // The query comes before the run; the finish at the end shows that FinishState stayed in
        // the queue.
        assertTrue(script.commandQueue.containsCommand { it is FinishState })
        host.arena.grandpa.runScript(script)

        host.advance(500)

        assertEquals(listOf("a"), names())
        assertTrue(script.isFinished())
    }

    @Test
    fun pendingCommandsFlushToTheFrontWhenAskedElseToTheEnd() {
        val script = object : LandscapeScript("core_test") {}
        script.enqueue(note("queued"))
        script.commandQueue.addPendingCommand(note("front"))
        // Flushing with true puts "front" ahead of "queued"; the plain flush below appends "end"
        // after it, and FinishState is queued last.
        script.commandQueue.flushPendingCommands(true)
        script.commandQueue.addPendingCommand(note("end"))
        script.commandQueue.flushPendingCommands()
        script.enqueue(FinishState())
        host.arena.grandpa.runScript(script)

        host.advance(500)

        assertEquals(listOf("front", "queued", "end"), names())
    }
}
