/*
 * Activity with weight 0.9 whose dog-action update plays the tail track animation with both flags
 * false.
 */
package app.behavior.pets;

import village.Activity;
import village.LandscapeScript;

public final class TailWagBehavior extends Activity {
    public TailWagBehavior() {
        setWeight(0.9f);
    }

    @Override
    protected void updateDogAction() {
        playAnimation("walk/tracks/tail", false, false);
    }

    @Override
    protected void performAction() {

    }
}
