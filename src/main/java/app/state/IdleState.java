/*
 * Command that holds the actor still for a fixed time while an idle animation plays. start makes
 * the actor visible and plays, on track 0, the first animation the skeleton has from a fallback
 * list. Each update steers velocity toward zero and counts the remaining time down, completing
 * once it reaches zero.
 */
package app.state;

import animation.AnimationOptions;

import geom.Vector3;

import kotlin.collections.CollectionsKt;

import rs.core.MpLoggerKt;

public class IdleState extends ScriptCommand {
    private int remainingMs;
    private final String label;
    private float mixTime;

    public IdleState(int timeMs) {
        remainingMs = timeMs;
        label = "idle(" + timeMs + " ms)";
        // NaN is passed through to AnimationOptions as the mix time; nothing in this class changes
        // it.
        mixTime = Float.NaN;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void update(float delta) {
        getScript().getMovement().setVelocity(new Vector3(0.0f), getScript().getMovement().getVelocity(), delta);
        int dt = (int) (delta * 1000);
        // Each frame subtracts at most 50 ms, so a long frame does not cut the idle short. For
        // example, a delta of 0.2 s counts as 50 ms, not 200.
        dt = Math.min(50, dt);
        remainingMs -= dt;
        // A timeMs of zero or less completes on the first update.
        if (remainingMs <= 0) {
           complete();
        }
    }

    @Override
    public void start() {
        getScript().getActor().setVisible(true);
        // Candidates are tried in order: pose-specific idle, idle/default, idle, stand. If none
        // exists, only an error is logged; the command still completes by time in update.
        for (String animation : CollectionsKt.listOf(getScript().getSpineActor().getPoseName() + "/idle", "idle/default", "idle", "stand")) {
            if (getScript().getSpineObject().getState().hasAnimation(animation)) {
                getScript().getTrackQueue().play(0, new AnimationOptions(animation, true, false, false, 0.0f, mixTime, 1.0f, false));
                return;
            }
        }
        MpLoggerKt.severe(getScript().getActor().getName() + ".setState() Can't find animation for idle");
    }
}
