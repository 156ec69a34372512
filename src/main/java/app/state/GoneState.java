/*
 * Command whose start logs the actor's name and posts a disappear event for the script through the
 * player. It then empties the command queue, clears an ended script and finally calls exited on
 * the actor.
 */
package app.state;

import events.EventBus;

import rs.core.MpLoggerKt;

import village.CommandQueue;

public final class GoneState extends ScriptCommand {
    private final String label = "gone";
    private boolean removeAfter = true;

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void start() {
        MpLoggerKt.p("CommandGone for " + getScript().getSpineActor().getName());
        getScript().getPlayer().post(new EventBus.Event("disappear", getScript(), 0, false, false), 0);

        getScript().getCommandQueue().clear();
        // removeAfter is private and never reassigned, so in practice only isEnded decides whether
        // the script is cleared.
        if (removeAfter && getScript().isEnded) {
            getScript().clear();
        }
        getScript().getActor().exited();
    }
}
