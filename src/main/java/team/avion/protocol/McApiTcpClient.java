package team.avion.protocol;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import team.avion.common.utils.BaseLogger;

/**
 * One McApi session with the voice server over TCP. Each request is one line holding a JSON array
 * of packets, and the voice server answers each with exactly one line: the replies plus the
 * events queued for this session, wrapped in EventRequestPacket. Exchanges are serialised on this
 * object, so several threads may call exchange; isConnected, getSessionToken and close never wait
 * for one.
 */
public final class McApiTcpClient
{
	private static final int CONNECT_TIMEOUT_MILLIS = 5000;
	private static final int READ_TIMEOUT_MILLIS = 10000;
	private static final Map<String, Class<? extends McPackets.McApiPacket>> PACKET_TYPES = new HashMap<>();

	static
	{
		for (Class<?> type : McPackets.class.getDeclaredClasses())
			if (McPackets.McApiPacket.class.isAssignableFrom(type) && type != McPackets.McApiPacket.class)
				PACKET_TYPES.put(type.getSimpleName(), type.asSubclass(McPackets.McApiPacket.class));
	}

	private final BaseLogger logger;
	private final Gson gson = new GsonBuilder().registerTypeAdapter(McPackets.McApiPacket.class, new PacketAdapter()).create();
	private volatile Connection connection;
	private volatile String sessionToken;

	public McApiTcpClient(BaseLogger logger) {this.logger = logger;}

	/**
	 * Closes any earlier session, then opens the socket and logs in with loginKey. Returns true
	 * once the voice server has answered with a session token.
	 */
	public synchronized boolean connect(String host, int port, String loginKey)
	{
		close();
		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
			socket.setSoTimeout(READ_TIMEOUT_MILLIS);
			socket.setTcpNoDelay(true);
			connection = new Connection(socket,
					new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)),
					new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)));
		}
		catch (IOException | RuntimeException exception)
		{
			logger.warn("Could not reach the voice server at " + host + ":" + port + ": " + exception.getMessage());
			closeQuietly(socket);
			return false;
		}

		McPackets.LoginRequestPacket login = new McPackets.LoginRequestPacket();
		login.LoginToken = loginKey;
		for (McPackets.McApiPacket response : exchange(List.of(login)))
		{
			if (response instanceof McPackets.LoginResponsePacket accepted && accepted.SessionToken != null)
			{
				sessionToken = accepted.SessionToken;
				return true;
			}
			if (response instanceof McPackets.DenyResponsePacket denied)
				logger.warn("The voice server denied the login: " + denied.Reason);
		}
		close();
		return false;
	}

	/**
	 * Sends the packets as one line and returns the packets of the answering line, events still
	 * wrapped. Packet types this client does not know are left out. Any failure closes the session
	 * and returns an empty list.
	 */
	public synchronized List<McPackets.McApiPacket> exchange(List<? extends McPackets.McApiPacket> packets)
	{
		Connection current = connection;
		if (current == null)
			return new ArrayList<>();

		try
		{
			JsonArray request = new JsonArray();
			for (McPackets.McApiPacket packet : packets)
				request.add(gson.toJsonTree(packet, McPackets.McApiPacket.class));
			current.writer().write(request + "\n");
			current.writer().flush();
			String line = current.reader().readLine();
			if (line == null)
				throw new EOFException("the voice server closed the connection");

			List<McPackets.McApiPacket> responses = new ArrayList<>();
			for (JsonElement element : JsonParser.parseString(line).getAsJsonArray())
			{
				McPackets.McApiPacket packet = gson.fromJson(element, McPackets.McApiPacket.class);
				if (packet != null)
					responses.add(packet);
			}
			return responses;
		}
		catch (IOException | RuntimeException exception)
		{
			logger.warn("Voice server exchange failed: " + exception.getMessage());
			if (connection == current)
				close();
			return new ArrayList<>();
		}
	}

	public boolean isConnected() {return sessionToken != null;}

	/**
	 * Null while no session is open.
	 */
	public String getSessionToken() {return sessionToken;}

	/**
	 * Tells the voice server the session ends, then closes.
	 */
	public synchronized void logout()
	{
		if (isConnected())
			exchange(List.of(new McPackets.LogoutRequestPacket()));
		close();
	}

	/**
	 * Drops the socket without telling the voice server; an exchange in progress on another thread
	 * fails and returns no packets.
	 */
	public void close()
	{
		Connection current = connection;
		connection = null;
		sessionToken = null;
		if (current != null)
			closeQuietly(current.socket());
	}

	private static void closeQuietly(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException ignored)
		{
			// Nothing is left to release.
		}
	}

	private record Connection(Socket socket, BufferedReader reader, Writer writer)
	{
	}

	/**
	 * Writes a packet as its fields plus "type", and reads one back by that type; an unknown type
	 * reads as null. It also applies to fields declared as McPackets.McApiPacket, such as an event's Event.
	 */
	private static final class PacketAdapter implements JsonSerializer<McPackets.McApiPacket>, JsonDeserializer<McPackets.McApiPacket>
	{
		@Override
		public JsonElement serialize(McPackets.McApiPacket packet, Type type, JsonSerializationContext context)
		{
			JsonObject object = new JsonObject();
			object.addProperty("type", packet.getClass().getSimpleName());
			context.serialize(packet, packet.getClass()).getAsJsonObject().entrySet().forEach(field -> object.add(field.getKey(), field.getValue()));
			return object;
		}

		@Override
		public McPackets.McApiPacket deserialize(JsonElement element, Type type, JsonDeserializationContext context)
		{
			JsonElement name = element.getAsJsonObject().get("type");
			Class<? extends McPackets.McApiPacket> packetType = name == null ? null : PACKET_TYPES.get(name.getAsString());
			return packetType == null ? null : context.deserialize(element, packetType);
		}
	}
}
