/*
 * Checks PushMessagePolicy.valid one rule at a time, starting from a message that passes and
 * changing one field.
 */
package ir.belsavia.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PushMessagePolicyTest {
  private static final long NOW = Instant.parse("2026-01-01T00:00:00Z").toEpochMilli();

  private static Map<String, String> message(String kind, String... changes) {
    // Defaults pass: binding b matches the stored one and expiresAt is one second after NOW;
    // changes are read as key, value pairs.
    Map<String, String> message = new HashMap<>(Map.of("version", "1", "kind", kind, "binding", "b", "deliveryId", "d", "challengeId", "c", "expiresAt", "2026-01-01T00:00:01Z"));
    for (int i = 0; i < changes.length; i += 2) message.put(changes[i], changes[i + 1]);
    return message;
  }

  private static boolean valid(Map<String, String> message) {
    // Stored binding b, both opt-ins on, a received message and the app in the background.
    return PushMessagePolicy.valid(message, "b", true, true, NOW, true, false);
  }

  @Test
  public void aMessageNeedsVersionBindingOptedInKindDeliveryAndTimeLeft() {
    assertTrue(valid(message("streak")) && valid(message("challenge")));
    assertFalse(valid(message("streak", "version", "2")));
    assertFalse(valid(message("streak", "binding", "other")));
    // Empty bindings on both sides still fail, since an empty stored binding is refused before any
    // comparison.
    assertFalse(PushMessagePolicy.valid(message("streak", "binding", ""), "", true, true, NOW, true, false));
    assertFalse(valid(message("")));
    assertFalse(valid(message("challenge", "challengeId", "")));
    assertFalse(PushMessagePolicy.valid(message("challenge"), "b", false, true, NOW, true, false));
    assertFalse(PushMessagePolicy.valid(message("wheel"), "b", true, false, NOW, true, false));
    assertFalse(valid(message("streak", "deliveryId", "")));
    // An expiresAt equal to NOW fails, as the expiry must lie strictly after now.
    assertFalse(valid(message("streak", "expiresAt", "2026-01-01T00:00:00Z")));
  }

  @Test
  public void onlyAReceivedMessageIsDroppedInTheForeground() {
    assertFalse(PushMessagePolicy.valid(message("wheel"), "b", true, true, NOW, true, true));
    // The same message in the foreground passes once it is a tap rather than an arrival.
    assertTrue(PushMessagePolicy.valid(message("wheel"), "b", true, true, NOW, false, true));
  }
}
