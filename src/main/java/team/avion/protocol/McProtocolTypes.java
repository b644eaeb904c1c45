package team.avion.protocol;

/**
 * Value types carried inside McApi packets.
 */
public final class McProtocolTypes
{
	private McProtocolTypes() {}

	public record Vector2(float X, float Y)
	{
	}

	public record Vector3(float X, float Y, float Z)
	{
	}
}
