/*
 * Intro script whose action turns on debug mode, stops the actor and then queues a fixed sequence:
 * two MoveStates and a 10000 ms wait, starting from node 5 and facing direction 2.
 */
package app.behavior.intro;

import village.LandscapeScript;

import app.state.MoveState;
import app.state.WaitState;

import geom.Point;

public final class IntroBehavior extends IntroScript {
    private final void setupIntro() {
        setPositionToNode(5, 0.0f, 0.0f);
        setDirection(2);
        MoveState moveState = new MoveState(1, new Point());
        moveState.setLooping(true);
        moveState.setFlag(true);
        // The first move is set to loop and flagged before it is queued. Later states are queued
        // after it in call order.
        enqueue(moveState);
        enqueue(new MoveState(21, new Point()));
        enqueue(new WaitState(10000L));
    }

    @Override
    protected void updateDogAction() {
    }

    @Override
    protected void subscribeEvents() {
    }

    @Override
    protected void performAction() {
        setDebugMode(true);
        // The actor is stopped before setupIntro, so the new states are queued on a halted actor.
        stopActor();
        setupIntro();
    }
}
