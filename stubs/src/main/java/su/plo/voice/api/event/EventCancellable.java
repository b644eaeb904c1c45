// Stand-in for Plasmo Voice's cancellable events: a cancelled event is still seen by later handlers.
package su.plo.voice.api.event;

public abstract class EventCancellable {
    private volatile boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
