/*
 * Plays grandpa painting at his easel (A) while grandma reacts from the bench (B). Grandpa runs
 * through six idle stages, each with a one-in-three chance of a paint stroke before it. He then
 * always plays a seventh stroke and the finish, moves to spot 9 and leaves. Grandma plays her
 * start and idle, waits three seconds, reacts twice and leaves.
 */
package app.scene

import village.ScriptSpineActor
import kotlin.random.Random
import app.state.GoneState
import app.state.SetAnimation
import app.state.SpotAction
import app.state.WaitAction
import grandma.GrandmaBench
import app.grandpa.GrandpaArtistScene

class MonaLisaArtist(a: ScriptSpineActor, b: ScriptSpineActor, startNow: DualActorScript.StartMode) : DualActorScript(a, b, startNow) {
    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaArtistScene)
        s.enqueue(s.ArtistAnim("artist/monalisa/start"))
        // Indices 0..5 are used here and index 6 below, so paintAnims() needs at least seven
        // entries and idleAnims() at least six. On average two of the six optional strokes play.
        for (i in 0..5) {
            val rng = Random.Default
            if (rng.nextInt(3) == 0) {
                s.enqueue(s.ArtistAnim(GrandpaArtistScene.paintAnims()[i]))
            }
            s.enqueue(s.ArtistAnim(GrandpaArtistScene.idleAnims()[i]))
        }
        s.enqueue(s.ArtistAnim(GrandpaArtistScene.paintAnims()[6]))
        s.enqueue(SetAnimation())
        s.enqueue(s.ArtistAnim("artist/monalisa/finish"))
        s.enqueue(SpotAction(9, SpotAction.Mode.MOVE))
        s.enqueue(GoneState())
    }

    override fun thinkingB(s: ScriptSpineActor) {
        // Throws IllegalArgumentException like `require`, but with a message.
        if (s !is GrandmaBench) {
            throw IllegalArgumentException("grandma on bench expected")
        }
        s.enqueue(s.BenchAnim("monalisa/start"))
        s.enqueue(s.BenchAnim("monalisa/idle"))
        s.enqueue(SetAnimation())
        s.enqueue(WaitAction(3000L))
        s.enqueue(s.BenchAnim("monalisa/reaction"))
        s.enqueue(s.BenchAnim("monalisa/reaction"))
        s.enqueue(GoneState())
    }
}
