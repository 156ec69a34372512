package app.behavior.pets;

import village.Activity;
import village.ScriptSpineActor;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import util.TaskRunner;

public final class LookBehavior extends Activity {
    public LookBehavior() {
        // Same weight as ExploreBehavior.
        setWeight(0.8f);
    }

    @Override
    protected void updateDogAction() {
        // Four options, each paired with 0.2. Two start TailWagBehavior or SniffBehavior as
        // sub-scripts, and two play look animations directly.
        TaskRunner.INSTANCE.run(
                TuplesKt.to(0.2f, (Function0<Unit>) () -> { ScriptSpineActor.playScript$default(LookBehavior.this, new TailWagBehavior(), null, 2, null); return Unit.INSTANCE; }),
                TuplesKt.to(0.2f, (Function0<Unit>) () -> { ScriptSpineActor.playAnimation$default(LookBehavior.this, "walk/tracks/look_face", false, false, 6, null);  return Unit.INSTANCE; }),
                TuplesKt.to(0.2f, (Function0<Unit>) () -> { ScriptSpineActor.playAnimation$default(LookBehavior.this, "walk/tracks/look_around", false, false, 6, null);  return Unit.INSTANCE; }),
                TuplesKt.to(0.2f, (Function0<Unit>) () -> { ScriptSpineActor.playScript$default(LookBehavior.this, new SniffBehavior(), null, 2, null);  return Unit.INSTANCE; }));
    }

    @Override
    protected void performAction() {
    }
}
