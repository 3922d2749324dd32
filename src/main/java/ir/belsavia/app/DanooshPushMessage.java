/*
 * Copies the ten known push fields from a JSON object into a string map, with missing ones as
 * empty strings. It passes them to PushMessagePolicy together with the stored binding, the opt-in
 * flags and the plugin's foreground flag. Any exception yields false.
 */
package ir.belsavia.app;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class DanooshPushMessage {
  static boolean valid(JSONObject data, SharedPreferences preferences, long now, boolean received) {
    try {
      Map<String, String> message = new HashMap<>();
      String[] keys = {"version", "kind", "binding", "deliveryId", "challengeId", "expiresAt", "inviterName", "title", "body", "imageUrl"};
      for (String key : keys) message.put(key, data.optString(key));
      return PushMessagePolicy.valid(message, preferences.getString("binding", ""), preferences.getBoolean("challenges", false), preferences.getBoolean("engagement", false), now, received, DanooshPushPlugin.foreground);
    } catch (Exception error) {
      return false;
    }
  }
}
