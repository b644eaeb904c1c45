package team.avion.protocol;

/**
 * Enumerations carried inside McApi packets; they travel as their constant names.
 */
public final class McProtocolEnums
{
	private McProtocolEnums() {}

	public enum CreateEntityResponseCode
	{
		OK,
		FAILED
	}
}
