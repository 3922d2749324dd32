/*
 * Decides whether a push message may be shown or handed to the web layer: version 1, bound to the
 * stored binding, a kind the user opted in to (challenges need a challenge id), a delivery id, and
 * an expiresAt still ahead of now. A received message is dropped while the app is in the
 * foreground; a tapped one is judged without regard to it.
 */
package ir.belsavia.app;

import java.time.Instant;
import java.util.Map;

final class PushMessagePolicy {
  static boolean valid(Map<String, String> message, String binding, boolean challenges, boolean engagement, long now, boolean received, boolean foreground) {
    String kind = message.get("kind");
    if (!"1".equals(message.get("version")) || binding.isEmpty() || !binding.equals(message.get("binding")) || kind.isEmpty()) return false;
    if (kind.equals("challenge") ? !challenges || message.get("challengeId").isEmpty() : !engagement) return false;
    if (message.get("deliveryId").isEmpty() || (received && foreground)) return false;
    return Instant.parse(message.get("expiresAt")).toEpochMilli() > now;
  }
}
