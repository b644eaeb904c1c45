/*
 * Connection, binding and settings calls report a Boolean result, while reload, disconnect and the
 * config calls return nothing.
 */
package team.avion.common;

/**
 * The operations a loader-independent voice mod offers to its commands and tasks.
 */
public interface BaseVoiceCraftJava {
    void reload();

    Boolean connect(String host, int port, String loginToken);

    Boolean reconnect(Boolean force);

    void disconnect(String reason);

    void disconnect();

    /**
     * The three-argument overload also takes a count of tries.
     */
    Boolean bindFake(int bindKey, String name, int tries);

    Boolean bindFake(int bindKey, String name);

    Boolean updateSettings(int proximityDistance, Boolean proximityToggle, Boolean voiceEffects);

    void setNotConnected();

    void saveResource(String resourcePath);

    void saveConfig();

    void reloadConfig();
}
