package app.state;

import event.EventBus;

import rs.core.MpLoggerKt;

import village.CommandQueue;

public final class GoneState extends ScriptCommand {
    private final String label = "gone";
    /**
     * Nothing here sets this to false, so only isEnded decides whether the script is cleared.
     */
    private boolean removeAfter = true;

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void start() {
        MpLoggerKt.p("CommandGone for " + getScript().getSpineActor().getName());
        // The disappear event is posted with this script before the queue is cleared.
        EventBus.post$default(getScript().getPlayer(), new EventBus.Event("disappear", getScript(), 0, false, false, 28, null), 0, 2, null);

        CommandQueue.clear$default(getScript().getCommandQueue(), null, 1, null);
        if (removeAfter && getScript().isEnded) {
            getScript().clear();
        }
        // exited() runs whether or not the script was cleared.
        getScript().getActor().exited();
    }
}
