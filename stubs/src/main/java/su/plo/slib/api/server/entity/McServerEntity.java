// Stand-in for Plasmo Voice's McServerEntity: an entity known by its UUID.
package su.plo.slib.api.server.entity;

import java.util.UUID;

public interface McServerEntity {
    UUID getUuid();
}
