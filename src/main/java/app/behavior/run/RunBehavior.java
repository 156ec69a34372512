/*
 * Debug run script: performing it stops the actor and places it at node 24 facing direction 2. It
 * then queues the run animation and a MoveState built from 21 and an empty point.
 */
package app.behavior.run;

import village.LandscapeScript;

import app.state.SetAnimation;
import app.state.MoveState;

import geom.Point;

public final class RunBehavior extends RunActivity {
    public RunBehavior() {
        setDebugMode(true);
    }

    private final void setupRun() {
        setPositionToNode(24, 0.0f, 0.0f);
        setDirection(2);
        // The animation change is queued ahead of the move, so the move starts with the run
        // animation already set.
        enqueue(new SetAnimation("run"));
        enqueue(new MoveState(21, new Point()));
    }

    @Override
    protected void updateDogAction() {
    }

    @Override
    protected void subscribeEvents() {
    }

    @Override
    protected void performAction() {
        stopActor();
        setupRun();
    }
}
