package app.behavior.run;

import village.ScriptSpineActor;

import app.state.SetAnimation;
import app.state.MoveState;

import geom.Point;

public final class RunBehavior extends RunActivity {
    public RunBehavior() {
        setDebugMode(true);
    }

    private final void setupRun() {
        ScriptSpineActor.setPosition$default(this, 24, 0.0f, 0.0f, 6, null);
        setDirection2(2);
        // "run" is queued ahead of the move, so the animation is set before movement starts.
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
        // The actor stops before its position and direction are reset.
        stopActor();
        setupRun();
    }
}
