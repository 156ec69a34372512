/*
 * Command that does nothing on start and completes on the first update in which the world
 * context's door reports ready, holding its script until then.
 */
package app.state;

public final class WaitDoorState extends ScriptCommand {
    private final String label = "waitDoor";

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void start() {
    }

    @Override
    public void update(float delta) {
        if(getScript().getWorldContext().getDoor().isReady()) {
            complete();
        }
    }
}
