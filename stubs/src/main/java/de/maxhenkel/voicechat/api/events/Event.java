// Stand-in for Simple Voice Chat's event base: a cancel flag that handlers set and the host honours.
package de.maxhenkel.voicechat.api.events;

public class Event {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
