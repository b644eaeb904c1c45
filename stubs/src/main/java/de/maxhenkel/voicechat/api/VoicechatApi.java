// Stand-in for Simple Voice Chat's API root: the bridge only checks whether it is the server API.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
}
