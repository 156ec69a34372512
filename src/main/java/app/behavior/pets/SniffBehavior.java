/*
 * Activity with weight 0.99 whose dog-action update plays the sniff track animation with both
 * flags false.
 */
package app.behavior.pets;

import village.Activity;
import village.LandscapeScript;

public final class SniffBehavior extends Activity {
    public SniffBehavior() {
        setWeight(0.99f);
    }

    @Override
    protected void updateDogAction() {
        playAnimation("walk/tracks/sniff", false, false);
    }

    @Override
    protected void performAction() {

    }
}
