package app.behavior.explore;

import village.Activity;
import village.ScriptSpineActor;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import util.TaskRunner;

public final class ExploreBehavior extends Activity {
    public ExploreBehavior() {
        setWeight(0.8f);
    }

    @Override
    protected void updateDogAction() {
        // The values 0.5, 0.1 and 0.1 sum to 0.7. FirstStepBehavior carries five times the value
        // of each other step.
        TaskRunner.INSTANCE.run(
                TuplesKt.to(0.5f, (Function0<Unit>) () -> { ScriptSpineActor.playScript$default(ExploreBehavior.this, new FirstStepBehavior(), null, 2, null); return Unit.INSTANCE; }),
                TuplesKt.to(0.1f, (Function0<Unit>) () -> { ScriptSpineActor.playScript$default(ExploreBehavior.this, new SecondStepBehavior(), null, 2, null);  return Unit.INSTANCE; }),
                TuplesKt.to(0.1f, (Function0<Unit>) () -> { ScriptSpineActor.playScript$default(ExploreBehavior.this, new ThirdStepBehavior(), null, 2, null);  return Unit.INSTANCE; }));
    }

    @Override
    protected void performAction() {
    }
}
