/*
 * Calls each DanooshPush bridge method the way the web layer does and checks the answers, the
 * stored preferences, the notification manager and the activities started. The data and error
 * helpers unwrap a resolved or a rejected call. bind(Application) stores the test binding with
 * both opt-ins and is shared with DanooshMessagingServiceTest, whose message() builds the tap
 * payloads used here.
 */
package ir.belsavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DanooshPushPluginTest {
  /**
   * Shaped like a UUID; one extra character appended to it is enough for bind to reject it.
   */
  static final String BINDING = "0123abcd-0123-4567-89ab-0123456789ab";
  private final Application app = RuntimeEnvironment.getApplication();

  static void bind(Application app) {
    // commit writes synchronously, so the plugin and service read the binding as soon as this
    // returns.
    DanooshPushPlugin.prefs(app).edit().putString("binding", BINDING).putBoolean("challenges", true).putBoolean("engagement", true).commit();
  }

  private JSONObject data(MainActivity activity, String method, String options) throws Exception {
    return Web.call(activity, "DanooshPush", method, options).getJSONObject("data");
  }

  private String error(MainActivity activity, String method, String options) throws Exception {
    return Web.call(activity, "DanooshPush", method, options).getJSONObject("error").getString("message");
  }

  @Test
  public void statusFollowsThePermissionAndNotificationSwitch() throws Exception {
    MainActivity activity = Web.start(null);
    // Without the permission the status is prompt and no push is available.
    assertEquals("{\"permission\":\"prompt\",\"available\":false}", data(activity, "status", "{}").toString());
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals("granted", data(activity, "status", "{}").getString("permission"));
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    // Turning notifications off for the app brings the answer back to prompt even with the
    // permission granted.
    assertEquals("prompt", data(activity, "status", "{}").getString("permission"));
  }

  @Test
  public void requestPermissionAsksOnceAndAnswersWithTheHostsChoice() throws Exception {
    MainActivity activity = Web.start(null);
    // Posted without waiting, since the call stays open until the permission dialog answers.
    Web.post(activity, "ask", "DanooshPush", "requestPermission", "{}");
    ShadowActivity.PermissionsRequest request = null;
    // Polls up to 300 times, 10 ms apart, so about 3 seconds, for the request to reach the
    // activity; the sleep sits in the loop's update clause.
    for (int i = 0; i < 300 && request == null; i++, Thread.sleep(10)) request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("denied", Web.answer(activity, "ask").getJSONObject("data").getString("permission"));
    // After a denial, a second request answers denied at once instead of staying open for a
    // dialog.
    assertEquals("denied", data(activity, "requestPermission", "{}").getString("permission"));
    assertEquals("denied", data(activity, "status", "{}").getString("permission"));
  }

  @Test
  public void tokenNeedsPermissionAndKeepsTheInstallationId() throws Exception {
    MainActivity activity = Web.start(null);
    // The token method rejects with this message while the notification permission is missing.
    assertEquals("Push unavailable", error(activity, "token", "{}"));
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    JSONObject first = data(activity, "token", "{}");
    assertFalse(first.getString("token").isEmpty());
    // A second call gives the same token, as the token is kept in preferences once made.
    assertEquals(first.toString(), data(activity, "token", "{}").toString());
  }

  @Test
  public void bindStoresOnlyAValidBinding() throws Exception {
    MainActivity activity = Web.start(null);
    SharedPreferences preferences = DanooshPushPlugin.prefs(app);
    // The binding plus one trailing character is rejected, and nothing is written: neither the
    // binding nor the opt-in key.
    assertEquals("Invalid binding", error(activity, "bind", "{\"binding\":\"" + BINDING + "0\",\"challenges\":true}"));
    assertFalse(preferences.contains("binding") || preferences.contains("challenges"));
    Web.call(activity, "DanooshPush", "bind", "{\"binding\":\"" + BINDING + "\",\"challenges\":true}");
    assertEquals(BINDING, preferences.getString("binding", null));
    assertTrue(preferences.getBoolean("challenges", false));
    // An opt-in left out of the options is stored as false; the true default passed here shows the
    // key was actually written.
    assertFalse(preferences.getBoolean("engagement", true));
  }

  @Test
  public void clearDropsBindingNotificationsAndThePendingTap() throws Exception {
    bind(app);
    // Launched from a tapped streak notification, so a pending tap is held before clear runs.
    MainActivity activity = Web.start(new Intent(app, MainActivity.class).putExtra("danooshPush", DanooshMessagingServiceTest.message("streak", "d1").toString()));
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    manager.notify(1, new Notification());
    Web.call(activity, "DanooshPush", "clear", "{}");
    assertFalse(DanooshPushPlugin.prefs(app).contains("binding") || DanooshPushPlugin.prefs(app).getBoolean("engagement", true));
    assertEquals(0, shadowOf(manager).size());
    // Binding again first means the empty pending answer comes from clear dropping the tap, not
    // from a missing binding.
    bind(app);
    assertEquals("{}", data(activity, "pending", "{}").toString());
  }

  @Test
  public void settingsOpensTheAppsNotificationSettings() throws Exception {
    MainActivity activity = Web.start(null);
    assertTrue(Web.call(activity, "DanooshPush", "settings", "{}").getBoolean("success"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
    // The intent names the app's own package so the settings screen opens for it.
    assertEquals("ir.belsavia.app", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void installerTellsBazaarApart() throws Exception {
    MainActivity activity = Web.start(null);
    JSONObject none = data(activity, "installer", "{}");
    // With no recorded installer, the installer field is JSON null.
    assertTrue(none.isNull("installer"));
    assertFalse(none.getBoolean("isBazaar"));
    // Records the store's package as both the installing and the initiating package, after which
    // isBazaar turns true.
    shadowOf(app.getPackageManager()).setInstallSourceInfo("ir.belsavia.app", "com.farsitel.bazaar", "com.farsitel.bazaar");
    assertEquals("{\"installer\":\"com.farsitel.bazaar\",\"isBazaar\":true}", data(activity, "installer", "{}").toString());
  }
}
