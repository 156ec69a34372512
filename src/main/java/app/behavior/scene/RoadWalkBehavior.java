package app.behavior.scene;

import village.ScriptSpineActor;

import spine.SpineActor;

import app.behavior.grandpa.GrandpaRoadBehavior;

import landscape.Spot;

public final class RoadWalkBehavior extends DogScript {
    public RoadWalkBehavior() {
        super(null, 1, null);
        setDebugMode(true);
        // Set in the constructor, so no inertia applies before performAction runs.
        getMovement().setNoInertia(SpineActor.InertiaMode.NO_INERTIA);
    }

    private final void setupRoadWalk() {
        // Direction is synced from the actor before the spot and x are changed.
        getDog().syncDirectionFromActor();
        getDog().setSpot(Spot.SpotType.ROAD);
        getDog().setWorldX(0.0f);
        SpineActor dog = getDog();
        GrandpaDogScript grandpaDogScript = new GrandpaDogScript(null, 1, null);
        // GrandpaRoadBehavior starts on the new script before that script becomes the dog's
        // behavior tree.
        ScriptSpineActor.playScript$default(grandpaDogScript, new GrandpaRoadBehavior(), null, 2, null);
        dog.setBehaviorTree(grandpaDogScript);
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
        setupRoadWalk();
    }
}
