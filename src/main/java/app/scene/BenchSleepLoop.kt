/*
 * Plays a looping bench nap with grandpa as actor A and grandma as actor B. Grandma's first think
 * queues the sleep start and a random run of idle loops, and her second queues the wake-up and her
 * exit, which sets `finished`. Grandpa keeps waiting until `finished` is set. Each think also
 * re-pins his pseudo-depth just above grandma, and onFinish clears it.
 */
package app.scene

import village.ScriptSpineActor
import kotlin.random.Random
import app.state.GoneState
import grandma.GrandmaBench
import app.grandpa.GrandpaBench

class BenchSleepLoop(a: ScriptSpineActor, b: ScriptSpineActor, startNow: DualActorScript.StartMode) : DualActorScript(a, b, startNow) {
    private var finished = false
    private var started = false
    override fun onFinish() {
        scriptA().actor().pseudoZ = Float.NaN
    }

    /**
     * Grandpa only exits after grandma's second think has set `finished`; until then each think
     * queues one more wait.
     */
    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaBench)
        s.enqueueCallback {
            s.actor().pseudoZ = scriptB().spineActor().worldZ + 1f
        }
        if (finished) s.enqueue(GoneState()) else s.enqueue(s.WaitAnim())
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is GrandmaBench)
        if (started) {
            s.enqueue(s.BenchAnim("bench/sleep_finish"))
            s.enqueue(GoneState())
            finished = true
            return
        }
        s.enqueue(s.BenchAnim("bench/sleep_start"))
        val rng = Random.Default
        // nextInt(5, 7) yields 5 or 6, and the inclusive loop below runs n + 1 times, so 6 or 7
        // idle loops are queued.
        val n = rng.nextInt(5, 7)
        for (i in 0..n) {
            s.enqueue(s.BenchAnim("bench/sleep_idle"))
        }
        started = true
    }
}
