package team.avion.proxy;

/**
 * One player's state, copied on the server thread for a position update. y is the eye height and
 * rotation the yaw, in degrees.
 */
public record ProxyPlayerSnapshot(String playerId, String playerName, String dimensionId, double x, double y, double z, double rotation, double pitch, boolean underWater, boolean dead)
{
}
