/*
 * Dog script whose action places the actor at 1 and makes it visible. Each dog-action update
 * queues the idle/digs animation state followed by a random wait.
 */
package app.behavior.scene;

import village.LandscapeScript;

import app.state.AnimationState;
import app.state.WaitState;

import kotlin.random.Random;

public final class DigBehavior extends DogScript {
    public DigBehavior() {
        super("dog");
    }

    @Override
    protected void updateDogAction() {
        enqueue(new AnimationState("idle/digs", true));
        // Kotlin's nextLong(until) excludes its bound, so the wait is 0 to 999 ms.
        enqueue(new WaitState(Random.Default.nextLong(1000L)));
    }

    @Override
    protected void performAction() {
        placeAt(1, 0.0f, 0.0f);
        getActor().setVisible(true);
    }
}
