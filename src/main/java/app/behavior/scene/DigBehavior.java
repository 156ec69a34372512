package app.behavior.scene;

import village.LandscapeScript;

import app.state.AnimationCommand;
import app.state.WaitAction;

import kotlin.random.Random;

public final class DigBehavior extends DogScript {
    public DigBehavior() {
        super("dog");
    }

    @Override
    protected void updateDogAction() {
        enqueue(new AnimationCommand("idle/digs", true, false));
        // Waits a random 0 to 999 after each dig animation.
        enqueue(new WaitAction(Random.Default.nextLong(1000L)));
    }

    @Override
    protected void performAction() {
        // The dog is placed and made visible before any dig is queued.
        placeAt(1, 0.0f, 0.0f);
        getActor().setVisible(true);
    }
}
