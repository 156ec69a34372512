/*
 * Command whose start empties the script's command queue and, if the script has ended, clears the
 * script as well. update does nothing.
 */
package app.state;

import village.CommandQueue;

public class FinishState extends ScriptCommand {
    private final String label = "finish";

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void update(float delta) {
    }

    @Override
    public void start() {
        getScript().getCommandQueue().clear();
        if (getScript().isEnded) {
            getScript().clear();
        }
    }
}
