/*
 * Told when a voice server entity's player identity is registered or dropped.
 */
package team.avion.adapter;

public interface VoiceCraftIdentityListener
{
	void entityIdentityRegistered(VoiceCraftEntityIdentity identity);

	void entityIdentityUnregistered(VoiceCraftEntityIdentity identity);
}
