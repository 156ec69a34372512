/*
 * Debug behaviour that turns off inertia, stops the actor and queues a 100 ms idle. It then issues
 * a fixed run of pose commands: sit, lie back, stand, lie back, stand.
 */
package app.behavior.pets;

import spine.SpineActor;

import app.state.IdleState;

import village.animal.script.PoseType;

public final class SitSequenceBehavior extends Behavior {
    private final void setupSitSequence() {
        setDirection(2);
        getDog().setFlags(null);
        getActor().setWorldX(0.0f);
        enqueue(new IdleState(100));
        // The pose is set to STAND directly before the commands, so the series always begins from
        // standing.
        getDog().setPose(PoseType.STAND);
        addCommand(PoseType.SIT);
        addCommand(PoseType.LIE_BACK);
        addCommand(PoseType.STAND);
        addCommand(PoseType.LIE_BACK);
        addCommand(PoseType.STAND);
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
        // Inertia is switched off before stopActor and the setup run.
        getMovement().setNoInertia(SpineActor.InertiaMode.NO_INERTIA);
        stopActor();
        setupSitSequence();
    }
}
