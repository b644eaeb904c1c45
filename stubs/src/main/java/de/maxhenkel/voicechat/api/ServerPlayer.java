// Stand-in for Simple Voice Chat's view of a player: only the member the bridge calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();
}
