/*
 * Plays a two-actor petting scene. Actor A, checked to be a ProfileYawnBehavior, drives the
 * petting rounds, and actor B, checked to be a GrandmaBench, plays matching animations. thinkingA
 * counts remaining down from 2. petCount is shared by both sides and allows the call-and-start
 * intro only while it is below 2. A sets finished once no rounds remain, which makes B reset.
 * onFinish undoes the profile attachment and the depth override.
 */
package app.scene

import action.ActionContext
import app.behavior.pets.ProfileYawnBehavior
import app.state.ResetCommand
import app.state.SoundCommand
import app.state.SetAnimation
import grandma.GrandmaBench
import village.ScriptSpineActor

class PetCatScene(
    a: ScriptSpineActor,
    b: ScriptSpineActor
) : DualActorScript(a, b, DualActorScript.StartMode.BOTH) {

    private var petCount = 0
    private var finished = false
    private var remaining = 2

    override fun thinkingB(s: ScriptSpineActor) {
        check(s is GrandmaBench)
        if (finished) {
            s.commandQueue.add(ResetCommand())
            return
        }
        // Each intro here also bumps the shared petCount, so A and B together play at most two
        // intros.
        if (petCount != 2) {
            // Depth is the y offset of nav node 34 plus 65, minus 1; e.g. a y of 100 gives pseudoZ
            // 164.
            val profileY = s.nav.nodeAt(34).position().offsets()[1]
            val petZ = profileY + 65f
            s.displayObject.pseudoZ = petZ - 1.0f
            s.enqueue(SetAnimation())
            s.playTrackAnimations("cat/pet/call")
            s.enqueue(SetAnimation())
            s.playTrackAnimations("cat/pet/start")
            petCount++
        }
        s.enqueue(SetAnimation())
        s.playTrackAnimations("cat/pet/default")
        if (remaining == 0) {
            s.enqueue(SetAnimation())
            s.playTrackAnimations("cat/pet/end")
        }
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is ProfileYawnBehavior)
        // The local copy is decremented and written back, so the check below sees the new count.
        // Call 1 takes 2 to 1. Call 2 takes 1 to 0 and adds the end animation. Call 3 finds 0,
        // resets and sets finished.
        var remaining = remaining
        if (remaining == 0) {
            s.commandQueue.add(ResetCommand())
            finished = true
        } else {
            --remaining
            this.remaining = remaining
            if (petCount != 2) {
                s.attachCatToProfile()
                s.enqueue(SetAnimation())
                s.playAnimation("grandma/pet/call_cat")
                s.enqueue(SetAnimation())
                val soundCommand = SoundCommand("core/cat-01")
                soundCommand.setDelay(500L)
                soundCommand.setVolume(0.1f)
                s.enqueue(soundCommand)
                s.playTrackAnimations("grandma/pet/start")
                ++petCount
            }
            s.enqueue(SetAnimation())
            val soundCommand = SoundCommand("village/cat_purr_long.ogg")
            soundCommand.setDelay(500L)
            s.enqueue(soundCommand)
            s.playTrackAnimations("grandma/pet/pet_cat")
            if (this.remaining == 0) {
                s.enqueue(SetAnimation())
                s.playTrackAnimations("grandma/pet/end")
                // When this queued context exits, it detaches the cat and moves the actor back by
                // the profile offset scaled to the screen. It then sets idle and calls complete().
                s.runScript(object : ActionContext() {
                    override fun onExit() {
                        s.detachCatFromProfile()
                        val actor = s.spineActor
                        // shift back by the profile offset once the cat is detached
                        actor.screenX -= ProfileYawnBehavior.config().offsets()[0] * actor.screenScale
                        actor.setAnimation("idle/default")
                        complete()
                    }
                })
            }
        }
    }

    override fun onFinish() {
        val profile = scriptA
        check(profile is ProfileYawnBehavior)
        if (profile.isCatHidden()) {
            profile.detachCatFromProfile()
        }
        val cat = scriptB
        check(cat is GrandmaBench)
        // Replaces the depth set in thinkingB with NaN.
        cat.displayObject.pseudoZ = Float.NaN
    }
}
