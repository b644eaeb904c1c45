/*
 * Checks through StandInHarness that voice reload works from the console, that player Alex gets
 * the unknown-command reply and no reload reply for it, and that Alex's voice bind still gets a
 * bind reply.
 */
package team.avion;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import team.avion.common.localization.Language;

class VoiceCommandPermissionsTest {
    /**
     * This is an anchored pattern for a reply line of the form [who] message, with the English
     * message quoted literally.
     */
    private static String reply(String who, String key) {
        return "^\\[" + who + "\\] " + Pattern.quote(Language.getMessage("en", key)) + "$";
    }

    @Test
    void operatorSubcommandsNeedLevelTwoWhileBindIsOpen() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.start();
            harness.command("voice reload");
            harness.await(reply("Server", "commands.reload"), 10_000);

            harness.command("join Alex");
            harness.command("as Alex voice reload");
            harness.await("^\\[Alex\\] Unknown or incomplete command", 5_000);
            assertFalse(harness.seen(reply("Alex", "commands.reload")));
            harness.command("as Alex voice bind 12345");
            harness.await(reply("Alex", "commands.bind.failed"), 5_000);
        }
    }
}
