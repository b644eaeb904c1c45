package team.avion.protocol;

/**
 * The McApi packets. On the wire each one is a JSON object whose "type" is the nested class's
 * simple name, next to its public fields; McApiTcpClient does the conversion.
 */
public final class McPackets
{
	private McPackets() {}

	public abstract static class McApiPacket
	{
	}

	/**
	 * The first request of a session; answered by a LoginResponsePacket or, for a wrong token, a
	 * DenyResponsePacket.
	 */
	public static final class LoginRequestPacket extends McApiPacket
	{
		public String LoginToken;
	}

	public static final class LoginResponsePacket extends McApiPacket
	{
		public String SessionToken;
	}

	/**
	 * Ends the session; the voice server accepts it and closes the connection.
	 */
	public static final class LogoutRequestPacket extends McApiPacket
	{
	}

	public static final class AcceptResponsePacket extends McApiPacket
	{
	}

	public static final class DenyResponsePacket extends McApiPacket
	{
		public String Reason;
	}

	/**
	 * Does nothing by itself; its response line carries the events queued for the session.
	 */
	public static final class PingRequestPacket extends McApiPacket
	{
	}

	/**
	 * Wraps one event the voice server queued for this session.
	 */
	public static final class EventRequestPacket extends McApiPacket
	{
		public McApiPacket Event;
	}

	public static final class CreateEntityRequestPacket extends McApiPacket
	{
		public String RequestId;
		public String WorldId;
		public String Name;
		public boolean Muted;
		public boolean Deafened;
		public int TalkBitmask;
		public int ListenBitmask;
		public int EffectBitmask;
		public McProtocolTypes.Vector3 Position;
		public McProtocolTypes.Vector2 Rotation;
	}

	public static final class CreateEntityResponsePacket extends McApiPacket
	{
		public String RequestId;
		public McProtocolEnums.CreateEntityResponseCode ResponseCode;
		public int Id;
	}

	public static final class DestroyEntityRequestPacket extends McApiPacket
	{
		public String RequestId;
		public int Id;
	}

	public static final class SetEntityNameRequestPacket extends McApiPacket
	{
		public int Id;
		public String Value;
	}

	public static final class SetEntityDescriptionRequestPacket extends McApiPacket
	{
		public int Id;
		public String Value;
	}

	public static final class SetEntityWorldIdRequestPacket extends McApiPacket
	{
		public int Id;
		public String Value;
	}

	public static final class SetEntityEffectBitmaskRequestPacket extends McApiPacket
	{
		public int Id;
		public int Value;
	}

	public static final class SetEntityPositionRequestPacket extends McApiPacket
	{
		public int Id;
		public McProtocolTypes.Vector3 Value;
	}

	public static final class SetEntityRotationRequestPacket extends McApiPacket
	{
		public int Id;
		public McProtocolTypes.Vector2 Value;
	}

	public static final class ClearEffectsRequestPacket extends McApiPacket
	{
	}

	/**
	 * Applies Effect to the entities whose effect bitmask has Bitmask's bit set.
	 */
	public static final class SetEffectRequestPacket extends McApiPacket
	{
		public int Bitmask;
		public ProximityEffect Effect;
	}

	public static final class ProximityEffect
	{
		public float MinRange;
		public float MaxRange;
		public float WetDry;
	}

	public static final class EntityAudioRequestPacket extends McApiPacket
	{
		public int Id;
		public int Timestamp;
		public float FrameLoudness;
		public int Length;
		public byte[] Data;
	}

	public static final class OnNetworkEntityCreatedPacket extends McApiPacket
	{
		public int Id;
	}

	public static final class OnEntityDestroyedPacket extends McApiPacket
	{
		public int Id;
	}

	public static final class OnEntityAudioDataReceivedPacket extends McApiPacket
	{
		public int Id;
		public int Timestamp;
		public float FrameLoudness;
		public byte[] Data;
	}
}
