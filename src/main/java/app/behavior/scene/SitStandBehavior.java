package app.behavior.scene;

import village.ScriptSpineActor;

import app.state.FinishState;

import kotlin.random.RandomKt;
import kotlin.ranges.LongRange;

public final class SitStandBehavior extends DogScript {
    public SitStandBehavior() {
        super(null, 1, null);
    }

    @Override
    protected void updateDogAction() {
        // With music_play set, the script waits a random 0 to 5000 inclusive, then howls.
        // Otherwise the dog stands up and the script finishes.
        if(getPlayer().hasFlag("music_play")) {
            enqueueWait(RandomKt.nextLong(getRandomStream(), new LongRange(0L, 5000L)));
            enqueue(new DogScript.HowlAction(0));
        } else {
            ScriptSpineActor.playAnimation$default(this, "pose_change/sit_to_stand", false, false, 6, null);
            enqueue(new FinishState());
        }
    }

    @Override
    protected void performAction() {
        // Sits the dog and queues AllowHeadAction(false).
        ScriptSpineActor.playAnimation$default(this, "pose_change/stand_to_sit", false, false, 6, null);
        enqueue(new AllowHeadAction(false));
    }
}
