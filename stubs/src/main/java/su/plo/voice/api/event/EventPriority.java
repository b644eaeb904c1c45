// Stand-in for Plasmo Voice's EventPriority: handlers run from LOWEST to HIGHEST, so HIGHEST has the last word.
package su.plo.voice.api.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST
}
