/*
 * Dog script whose action plays stand-to-sit and queues AllowHeadAction(false). Each dog-action
 * update then branches on the music_play flag: with it, a random wait and a howl are queued;
 * without it, stand-up plays and the script finishes.
 */
package app.behavior.scene;

import village.LandscapeScript;

import app.state.FinishState;

import kotlin.random.RandomKt;
import kotlin.ranges.LongRange;

public final class SitStandBehavior extends DogScript {
    public SitStandBehavior() {
        super("dog");
    }

    @Override
    protected void updateDogAction() {
        if(getPlayer().hasFlag("music_play")) {
            // Kotlin's nextLong(LongRange) includes both ends, so the wait is 0 to 5000 ms.
            enqueueWait(RandomKt.nextLong(getRandomStream(), new LongRange(0L, 5000L)));
            enqueue(new DogScript.HowlAction(0));
        } else {
            playAnimation("pose_change/sit_to_stand", false, false);
            enqueue(new FinishState());
        }
    }

    @Override
    protected void performAction() {
        playAnimation("pose_change/stand_to_sit", false, false);
        enqueue(new AllowHeadAction(false));
    }
}
