/*
 * Builds the URL of a project's release in a /api/v4 releases API and picks the server zip for one
 * platform and architecture from the release JSON. Missing or wrongly typed metadata is reported
 * as an IOException naming the problem.
 */
package team.avion.fabric.voicecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class VoiceCraftReleaseResolver {
    private VoiceCraftReleaseResolver() {
    }

    static String buildReleaseApiUrl(String baseUrl, String projectPath, String release) {
        // Only one trailing slash is removed, so "base/" becomes "base".
        final String normalizedBaseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        // "latest" in any letter case maps to the permalink path; any other release name is
        // encoded as a single segment.
        final String releasePath = "latest".equalsIgnoreCase(release)
                ? "permalink/latest"
                : encodePathSegment(release);
        // The project path is encoded as one segment, so "group/project" becomes
        // "group%2Fproject".
        return normalizedBaseUrl
                + "/api/v4/projects/"
                + encodePathSegment(projectPath)
                + "/releases/"
                + releasePath;
    }

    static ReleaseAsset selectReleaseAsset(JsonElement releaseJson, String platform, String architecture) throws IOException {
        if (releaseJson == null || !releaseJson.isJsonObject()) {
            throw new IOException("VoiceCraft release metadata root is not an object");
        }
        final JsonObject release = releaseJson.getAsJsonObject();
        final String tagName = requiredString(release, "tag_name");
        // A missing or non-object assets value and a missing or non-array links value both end in
        // the same IOException below.
        final JsonObject assets = release.has("assets") && release.get("assets").isJsonObject()
                ? release.getAsJsonObject("assets")
                : null;
        final JsonArray links = assets != null && assets.has("links") && assets.get("links").isJsonArray()
                ? assets.getAsJsonArray("links")
                : null;
        if (links == null) {
            throw new IOException("VoiceCraft release " + tagName + " has no asset links");
        }

        // For platform "linux" and architecture "x64" the prefix is "VoiceCraft.Server.Linux.x64".
        final String assetPrefix = "VoiceCraft.Server." + capitalize(platform) + "." + architecture;
        ReleaseAsset versionedMatch = null;
        for (JsonElement linkElement : links) {
            if (!linkElement.isJsonObject()) {
                continue;
            }
            final JsonObject link = linkElement.getAsJsonObject();
            final String name = optionalString(link, "name");
            final String url = optionalString(link, "url");
            if (name == null || url == null) {
                continue;
            }
            // An exact name match returns at once, even if versioned matches came earlier.
            if (name.equals(assetPrefix + ".zip")) {
                return new ReleaseAsset(tagName, name, url);
            }
            // A versioned name such as "VoiceCraft.Server.Linux.x64.1.2.zip" is kept; the last one
            // in the list wins, and it is used only when no exact match exists.
            if (name.startsWith(assetPrefix + ".") && name.endsWith(".zip")) {
                versionedMatch = new ReleaseAsset(tagName, name, url);
            }
        }
        if (versionedMatch != null) {
            return versionedMatch;
        }
        throw new IOException("VoiceCraft release " + tagName + " has no server asset for " + platform
                + "/" + architecture + " (expected " + assetPrefix + "[.<version>].zip)");
    }

    private static String requiredString(JsonObject object, String propertyName) throws IOException {
        final String value = optionalString(object, propertyName);
        if (value == null) {
            throw new IOException("VoiceCraft release metadata has no " + propertyName);
        }
        return value;
    }

    private static String optionalString(JsonObject object, String propertyName) {
        final JsonElement value = object.get(propertyName);
        // Gives null for an absent property, a JSON null, numbers, booleans, objects and arrays.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString()
                : null;
    }

    private static String encodePathSegment(String value) {
        // URLEncoder uses form encoding, turning spaces into '+'. A literal '+' is already "%2B",
        // so this swap affects only spaces.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String capitalize(String value) {
        if (value.isEmpty()) {
            return value;
        }
        // "LINUX" becomes "Linux"; Locale.ROOT keeps the lowercasing independent of the default
        // locale.
        return Character.toUpperCase(value.charAt(0)) + value.substring(1).toLowerCase(Locale.ROOT);
    }

    record ReleaseAsset(String tagName, String name, String url) {
    }
}
