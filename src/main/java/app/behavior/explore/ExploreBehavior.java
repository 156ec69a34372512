/*
 * An activity with weight 0.8 whose dog-action update passes TaskRunner three weight–action pairs.
 * Each action plays a different step behaviour as a nested script, and performAction does nothing.
 */
package app.behavior.explore;

import village.Activity;
import village.LandscapeScript;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import tasks.TaskRunner;

public final class ExploreBehavior extends Activity {
    public ExploreBehavior() {
        setWeight(0.8f);
    }

    @Override
    protected void updateDogAction() {
        // The weights are 0.5, 0.1 and 0.1. Each lambda returns Unit.INSTANCE because a
        // Function0<Unit> must yield a value.
        TaskRunner.INSTANCE.run(
                TuplesKt.to(0.5f, (Function0<Unit>) () -> { ExploreBehavior.this.playScript(new FirstStepBehavior(), null); return Unit.INSTANCE; }),
                TuplesKt.to(0.1f, (Function0<Unit>) () -> { ExploreBehavior.this.playScript(new SecondStepBehavior(), null);  return Unit.INSTANCE; }),
                TuplesKt.to(0.1f, (Function0<Unit>) () -> { ExploreBehavior.this.playScript(new ThirdStepBehavior(), null);  return Unit.INSTANCE; }));
    }

    @Override
    protected void performAction() {
    }
}
