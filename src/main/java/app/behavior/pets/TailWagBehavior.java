package app.behavior.pets;

import village.Activity;
import village.ScriptSpineActor;

/**
 * Weight 0.9 falls between LookBehavior at 0.8 and SniffBehavior at 0.99.
 */
public final class TailWagBehavior extends Activity {
    public TailWagBehavior() {
        setWeight(0.9f);
    }

    @Override
    protected void updateDogAction() {
        ScriptSpineActor.playAnimation$default(this, "walk/tracks/tail", false, false, 6, null);
    }

    @Override
    protected void performAction() {

    }
}
