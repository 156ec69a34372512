/*
 * Command that walks the actor for a requested number of animation cycles, rounded to halves.
 * start requires a spawned actor and plays a turn-dependent move animation on track 0. Each update
 * adds half a cycle to the phase whenever the track time crosses a loop start or midpoint, then
 * steers the actor at its speed along the heading. It completes once the phase reaches the rounded
 * count or track 0 is empty.
 */
package app.state;

import animation.AnimationOptions;

import util.MathUtil;
import geom.Point;
import geom.Vector3;

import kotlin.math.MathKt;


import rs.lib.mp.spine.SpineTrackEntry;

public final class MoveCycleState extends ScriptCommand {
    private int heading;
    /**
     * Target half-cycle count after rounding.
     */
    private float cycles;
    /**
     * Half cycles counted so far.
     */
    private float phase;
    /**
     * Unwrapped track-time fraction from the previous update; it can exceed 1 after loops.
     */
    private float lastFrac;
    private final float requestedCycles;

    public MoveCycleState(float count) {
        requestedCycles = count;
    }

    public MoveCycleState(int count) {
        this((float) count);
    }

    @Override
    public String getLabel() {
        return "moveCycle(cycles=" + cycles + ")";
    }

    private final boolean startMoveTrack() {
        getScript().getActor().setVisible(true);
        // The route decides the heading only when track 0 already holds something; otherwise the
        // heading is 0.
        heading = getScript().getSpineActor().getTracks()[0] != null ? getScript().getDirectionFor(getScript().getSpineActor().getRoute()) : 0;
        // A negative heading is passed to the turn lookup as not forward.
        boolean forward = heading >= 0;
        String animation = getScript().getAnimationForTurn(heading, forward);
        SpineTrackEntry trackEntry = getScript().getTrackQueue().play(0, new AnimationOptions(animation, false, false, false, 0.0f, Float.NaN, 1.0f, false));
        // A null entry throws rather than leaving the command with no track whose time it can
        // measure.
        if (trackEntry == null) {
            throw new IllegalStateException("Required value was null.");
        }
        getScript().getSpineActor().playTrack(animation, trackEntry);
        return true;
    }

    @Override
    public void start() {
        if (!getScript().getSpineActor().isSpawned()) {
            throw new IllegalArgumentException("Actor " + getScript().getSpineActor().getName() + " is not spawned");
        }

        // Round to the nearest half cycle; nothing to do below half a cycle
        this.cycles = MathKt.roundToInt(requestedCycles * 2) / 2.0f;
        // Example: 1.3 doubles to 2.6, rounds to 3 and gives 1.5. Because results are exact
        // halves, this test only catches 0 and negatives (for example, -0.3 gives -0.5), which
        // complete at once.
        if (this.cycles < 0.4999f) {
            complete();
            return;
        }

        if (!startMoveTrack()) {
            complete();
        }
    }

    // Counts a half cycle each time the track passes its start or its middle
    private final void accumulateCycles(SpineTrackEntry trackEntry) {
        // Example: 2.6 s into a 2 s track gives frac 1.3.
        float frac = trackEntry.getTrackTime() / trackEntry.getTrackDuration();
        float completedLoops = (float) Math.floor(frac);
        float nextFrac = frac - completedLoops;
        // Both fractions are measured against the current loop, so prevNextFrac goes negative when
        // a loop start was crossed. Example: lastFrac 0.9 and frac 1.1 give -0.1 and 0.1, adding a
        // half; lastFrac 0.4 and frac 0.6 cross the midpoint and also add a half.
        float prevNextFrac = lastFrac - completedLoops;
        // Only one half is added per call, even if both boundaries were crossed.
        if (prevNextFrac < 0.0f && nextFrac >= 0.0f || prevNextFrac < 0.5f && nextFrac >= 0.5f) {
            this.phase += 0.5f;
        }
        this.lastFrac = frac;
    }

    @Override
    public void update(float delta) {
        SpineTrackEntry current = getScript().getSpineObject().getState().getCurrent(0);
        // Doubled and rounded, both values are compared as whole half-cycle counts. A missing
        // entry on track 0 also ends the command.
        if (current != null && (float) Math.rint(this.phase * 2.0f) != (float) Math.rint(this.cycles * 2.0f)) {
            accumulateCycles(current);
            // 0.017453292 is π/180, converting the heading from degrees to radians.
            double directionRad = heading * 0.017453292f;
            Point dir = new Point((float) Math.cos(directionRad), (float) Math.sin(directionRad));
            Point offset = getScript().getCurrentPosition();
            // A unit step along the heading is taken in image space and mapped back to world
            // space. The world-space difference from the current position gives the walking
            // direction.
            Point imagePos = getScript().worldToImage(offset).add(dir);
            Vector3 worldPos = getScript().imageToWorld(imagePos);


            // World x and z form the 2D offset, which is normalised and then scaled to the actor's
            // speed.
            Point nextOffset = new Point(worldPos.getValues()[0], worldPos.getValues()[2]).sub(offset).normalize().scale(getScript().getSpineActor().getSpeed());
            // The x component is multiplied by the sign of the actor's direction.
            nextOffset.getCoords()[0] = nextOffset.getCoords()[0] * MathUtil.INSTANCE.sign(getScript().getSpineActor().getDirection());
            getScript().getMovement().steer(nextOffset, getScript().getMovement().getVelocity(), delta);
            getScript().getMovement().step(delta);
            return;
        }

        complete();
    }
}
