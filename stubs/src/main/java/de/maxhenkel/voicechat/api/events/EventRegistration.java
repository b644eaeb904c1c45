// Stand-in for Simple Voice Chat's event registration: handlers run from the highest priority down.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> type, Consumer<T> handler, int priority);
}
