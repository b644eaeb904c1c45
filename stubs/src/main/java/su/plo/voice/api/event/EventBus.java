// Stand-in for Plasmo Voice's event bus: handlers by owner, event type and priority.
package su.plo.voice.api.event;

import java.util.function.Consumer;

public interface EventBus {
    <E> void register(Object owner, Class<E> type, EventPriority priority, Consumer<E> handler);

    /** Removes every handler the owner registered. */
    void unregister(Object owner);
}
