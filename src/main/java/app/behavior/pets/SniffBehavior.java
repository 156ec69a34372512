package app.behavior.pets;

import village.Activity;
import village.ScriptSpineActor;

/**
 * Only updateDogAction acts here: it plays the sniff track animation, and performAction is empty.
 */
public final class SniffBehavior extends Activity {
    public SniffBehavior() {
        setWeight(0.99f);
    }

    @Override
    protected void updateDogAction() {
        ScriptSpineActor.playAnimation$default(this, "walk/tracks/sniff", false, false, 6, null);
    }

    @Override
    protected void performAction() {

    }
}
