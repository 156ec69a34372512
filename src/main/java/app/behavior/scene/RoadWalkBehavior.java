/*
 * Debug dog script whose action stops the actor and puts the dog on the road spot at world x 0. It
 * then replaces the dog's behaviour tree with a new GrandpaDogScript that is already playing
 * GrandpaRoadBehavior.
 */
package app.behavior.scene;

import village.LandscapeScript;

import spine.SpineActor;

import app.behavior.grandpa.GrandpaRoadBehavior;

import landscape.Spot;

public final class RoadWalkBehavior extends DogScript {
    public RoadWalkBehavior() {
        super("dog");
        setDebugMode(true);
        // Inertia is switched off in the constructor, before performAction runs.
        getMovement().setNoInertia(SpineActor.InertiaMode.NO_INERTIA);
    }

    private final void setupRoadWalk() {
        getDog().syncDirectionFromActor();
        getDog().setSpot(Spot.SpotType.ROAD);
        getDog().setWorldX(0.0f);
        SpineActor dog = getDog();
        GrandpaDogScript grandpaDogScript = new GrandpaDogScript(null);
        // The road behaviour is started on the new script before that script is attached to the
        // dog.
        grandpaDogScript.playScript(new GrandpaRoadBehavior(), null);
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
