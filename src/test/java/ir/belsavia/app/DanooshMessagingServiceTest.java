/*
 * Drives the push messaging service under Robolectric by handing it payloads and tokens directly.
 * It then checks the notifications the service posts and what reaches the web layer. Each test
 * starts from a stored binding with both opt-ins and a background app, and builds payloads with
 * message(), which DanooshPushPluginTest also reuses. Posted notifications are read back from the
 * shadow NotificationManager by id: 7001 for challenges, and 7002 to 7004 for streak, wheel and
 * comeback.
 */
package ir.belsavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DanooshMessagingServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager manager = app.getSystemService(NotificationManager.class);
  private DanooshMessagingService service;

  /**
   * Builds a payload that passes every check by default: version 1, the shared test binding,
   * challenge id c1 and an expiry 600 seconds ahead; tests override single fields with put.
   */
  static JSONObject message(String kind, String deliveryId) throws Exception {
    return new JSONObject().put("version", "1").put("kind", kind).put("binding", DanooshPushPluginTest.BINDING).put("deliveryId", deliveryId)
        .put("challengeId", "c1").put("expiresAt", Instant.ofEpochMilli(System.currentTimeMillis()).plusSeconds(600).toString());
  }

  /**
   * Copies every field into string extras, since RemoteMessage.getData keeps only String values,
   * and returns the notification now held under id, or null when none was posted.
   */
  private Notification receive(JSONObject message, int id) {
    Bundle bundle = new Bundle();
    for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
      String key = keys.next();
      bundle.putString(key, message.optString(key));
    }
    service.onMessageReceived(new RemoteMessage(bundle));
    return shadowOf(manager).getNotification(id);
  }

  private static String title(Notification notification) {
    return notification.extras.getString(Notification.EXTRA_TITLE);
  }

  @Before
  public void bind() {
    DanooshPushPluginTest.bind(app);
    // The flag is static and set here so every test starts with arrivals treated as background
    // ones.
    DanooshPushPlugin.foreground = false;
    service = Robolectric.setupService(DanooshMessagingService.class);
  }

  @Test
  public void aChallengeIsShownWithItsFallbackTextTimeoutAndTap() throws Exception {
    Notification shown = receive(message("challenge", "d1").put("inviterName", "Sara"), 7001);
    assertEquals("danoosh_challenges", shown.getChannelId());
    assertEquals("⚔️ دعوت به دوئل آنلاین", title(shown));
    assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith("Sara "));
    // The timeout is the time left until expiresAt: if the notification is built 2 seconds after
    // message() ran, it is 598000 ms; the lower bound allows up to 10 seconds of delay.
    assertTrue(shown.getTimeoutAfter() > 590000 && shown.getTimeoutAfter() <= 600000);
    Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("Sara", new JSONObject(tap.getStringExtra("danooshPush")).getString("inviterName"));
  }

  @Test
  public void engagementKindsShareOneNotificationATehranDay() throws Exception {
    Notification streak = receive(message("streak", "d1"), 7002);
    assertEquals("danoosh_engagement", streak.getChannelId());
    assertEquals("🔥 استریک روزانه‌ات در خطره!", title(streak));
    // A shown engagement message records the current Tehran calendar day, which then blocks
    // further engagement kinds that day but not challenges.
    assertEquals(LocalDate.now(ZoneId.of("Asia/Tehran")).toString(), DanooshPushPlugin.prefs(app).getString("engagementDate", null));
    assertNull(receive(message("wheel", "d2"), 7003));
    assertNotNull(receive(message("challenge", "d3"), 7001));
    // Removing the stored day lets the next engagement kind through; a title field in the payload
    // replaces the default title.
    DanooshPushPlugin.prefs(app).edit().remove("engagementDate").commit();
    assertEquals("Spin", title(receive(message("wheel", "d4").put("title", "Spin"), 7003)));
    DanooshPushPlugin.prefs(app).edit().remove("engagementDate").commit();
    assertEquals("🎮 دلتنگت شدیم!", title(receive(message("comeback", "d5"), 7004)));
  }

  @Test
  public void repeatsInvalidMessagesAndForegroundArrivalsShowNothing() throws Exception {
    receive(message("challenge", "d1"), 7001);
    // Cancelling first means a null below can only come from the service declining a repeated
    // deliveryId, not from the earlier notification still being present.
    manager.cancelAll();
    assertNull(receive(message("challenge", "d1"), 7001));
    assertNull(receive(message("challenge", "d2").put("version", "2"), 7001));
    // An expiresAt that is not an ISO instant shows nothing.
    assertNull(receive(message("challenge", "d3").put("expiresAt", "soon"), 7001));
    DanooshPushPlugin.foreground = true;
    assertNull(receive(message("challenge", "d4"), 7001));
  }

  @Test
  public void aTapHandsItsPayloadToTheWebLayerOnce() throws Exception {
    MainActivity activity = Web.start(new Intent(app, MainActivity.class).putExtra("danooshPush", message("streak", "d1").toString()));
    assertEquals("d1", Web.call(activity, "DanooshPush", "pending", "{}").getJSONObject("data").getJSONObject("navigation").getString("deliveryId"));
    assertEquals("{}", Web.call(activity, "DanooshPush", "pending", "{}").getJSONObject("data").toString());
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, new Intent().putExtra("danooshPush", message("wheel", "d2").toString()));
    Web.listen(activity, "DanooshPush", "navigation");
    assertEquals("d2", Web.answer(activity, "navigation").getJSONObject("data").getString("deliveryId"));
    // A tapped payload is still checked against the binding, so an empty binding sends no
    // navigation event.
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, new Intent().putExtra("danooshPush", message("wheel", "d3").put("binding", "").toString()));
    assertNull(Web.answer(activity, "navigation"));
  }

  @Test
  public void aNewTokenReachesTheRunningApp() throws Exception {
    MainActivity activity = Web.start(null);
    Web.listen(activity, "DanooshPush", "tokenChanged");
    service.onNewToken("t");
    // The event carries only an empty object, not the token.
    assertEquals("{}", Web.answer(activity, "tokenChanged").getJSONObject("data").toString());
  }
}
