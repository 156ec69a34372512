/*
 * Activity with weight 0.8 whose dog-action update offers TaskRunner four actions. Two play the
 * tail-wag and sniff behaviours as nested scripts, and two play the look_face and look_around
 * animations directly. performAction does nothing.
 */
package app.behavior.pets;

import village.Activity;
import village.LandscapeScript;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import tasks.TaskRunner;

public final class LookBehavior extends Activity {
    public LookBehavior() {
        setWeight(0.8f);
    }

    @Override
    protected void updateDogAction() {
        // All four pairs carry weight 0.2, for a total of 0.8. The two playAnimation calls pass
        // false for both flags, the same arguments the sniff and tail-wag activities use.
        TaskRunner.INSTANCE.run(
                TuplesKt.to(0.2f, (Function0<Unit>) () -> { LookBehavior.this.playScript(new TailWagBehavior(), null); return Unit.INSTANCE; }),
                TuplesKt.to(0.2f, (Function0<Unit>) () -> { LookBehavior.this.playAnimation("walk/tracks/look_face", false, false);  return Unit.INSTANCE; }),
                TuplesKt.to(0.2f, (Function0<Unit>) () -> { LookBehavior.this.playAnimation("walk/tracks/look_around", false, false);  return Unit.INSTANCE; }),
                TuplesKt.to(0.2f, (Function0<Unit>) () -> { LookBehavior.this.playScript(new SniffBehavior(), null);  return Unit.INSTANCE; }));
    }

    @Override
    protected void performAction() {
    }
}
