// Stand-in for Plasmo Voice's source line manager: the lines sources are made on, by name.
package su.plo.voice.api.server.audio.line;

import java.util.Optional;

public interface ServerSourceLineManager {
    Optional<ServerSourceLine> getLineByName(String name);
}
