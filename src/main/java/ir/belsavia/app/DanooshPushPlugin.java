/*
 * Connects the web layer to Android push notifications and answers two small device queries. It
 * reports and requests notification permission and obtains a messaging token paired with a
 * persistent installation id. It stores the binding and opt-in flags that DanooshMessagingService
 * uses when validating messages. Tapped notifications arrive as a payload extra on the activity
 * intent, collected by pending() or handleOnNewIntent() and re-validated before they reach the web
 * layer. Static fields let the messaging service see whether the app is visible and reach the live
 * instance for token events.
 */
package ir.belsavia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

@CapacitorPlugin(
    name = "DanooshPush",
    permissions = {
        @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })
    }
)
public class DanooshPushPlugin extends Plugin {
  // Holds the instance loaded last; it is static so tokenChanged can reach it from the messaging
  // service, which holds no plugin reference.
  private static DanooshPushPlugin active;
  // Written on the main thread by lifecycle callbacks and read on the messaging service's thread,
  // hence volatile.
  static volatile boolean foreground;

  static SharedPreferences prefs(Context context) { return context.getSharedPreferences("danoosh.push", Context.MODE_PRIVATE); }

  @Override
  public void load() {
    active = this;
    foreground = true;
  }

  @Override
  protected void handleOnResume() { foreground = true; }

  @Override
  protected void handleOnPause() { foreground = false; }

  @Override
  protected void handleOnDestroy() {
    // Only the current instance clears the shared state, so destroying a stale instance after a
    // newer one has loaded leaves it intact.
    if (active == this) {
      active = null;
      foreground = false;
    }
  }

  private String permission() {
    boolean enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    if (enabled && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("notifications") == PermissionState.GRANTED)) {
      return "granted";
    }
    // Below API 33 there is no runtime prompt, so disabled means denied. On API 33 and above it
    // stays prompt until requestPermission records asking. For example, API 34 with notifications
    // off and no earlier request gives prompt; after one request it gives denied.
    return prefs(getContext()).getBoolean("asked", false) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? "denied" : "prompt";
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject result = new JSObject();
    result.put("permission", permission());
    result.put("available", GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS);
    call.resolve(result);
  }

  @PluginMethod
  public void requestPermission(PluginCall call) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permission().equals("prompt")) {
      // The asked flag is committed before the system dialog, so permission() stops answering
      // prompt even if the user dismisses it.
      prefs(getContext()).edit().putBoolean("asked", true).commit();
      requestPermissionForAlias("notifications", call, "permissionResult");
    } else {
      // No dialog is possible here, so the current state is reported straight away.
      permissionResult(call);
    }
  }

  @PermissionCallback
  private void permissionResult(PluginCall call) {
    JSObject result = new JSObject();
    result.put("permission", permission());
    call.resolve(result);
  }

  @PluginMethod
  public void token(PluginCall call) {
    try {
      if (!permission().equals("granted")) {
        call.reject("Push unavailable");
        return;
      }
      // The app is configured from BuildConfig values only when none exists yet, because
      // initializing the default FirebaseApp twice throws.
      if (FirebaseApp.getApps(getContext()).isEmpty()) {
        FirebaseOptions options = new FirebaseOptions.Builder()
            .setApplicationId(BuildConfig.PUSH_APP_ID)
            .setApiKey(BuildConfig.PUSH_API_KEY)
            .setProjectId(BuildConfig.PUSH_PROJECT_ID)
            .setGcmSenderId(BuildConfig.PUSH_SENDER_ID)
            .build();
        FirebaseApp.initializeApp(getContext(), options);
      }
      FirebaseMessaging.getInstance().setAutoInitEnabled(false);
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
        if (!task.isSuccessful()) {
          call.reject("Push registration unavailable");
          return;
        }
        SharedPreferences preferences = prefs(getContext());
        // The installation id is created once and kept in preferences, so it stays the same across
        // token refreshes and is returned with every token.
        String installation = preferences.getString("installationId", null);
        if (installation == null) {
          installation = UUID.randomUUID().toString();
          preferences.edit().putString("installationId", installation).commit();
        }
        JSObject result = new JSObject();
        result.put("token", task.getResult());
        result.put("installationId", installation);
        call.resolve(result);
      });
    } catch (Exception error) {
      call.reject("Push registration unavailable");
    }
  }

  @PluginMethod
  public void bind(PluginCall call) {
    String binding = call.getString("binding", "");
    // Accepts exactly 36 characters made of hex digits and hyphens, the length of a UUID string;
    // the hyphen positions are not checked.
    if (!binding.matches("[0-9a-fA-F-]{36}")) {
      call.reject("Invalid binding");
      return;
    }
    prefs(getContext()).edit()
        .putString("binding", binding)
        .putBoolean("challenges", call.getBoolean("challenges", false))
        .putBoolean("engagement", call.getBoolean("engagement", false))
        .commit();
    call.resolve();
  }

  @PluginMethod
  public void clear(PluginCall call) {
    // Resets the binding and opt-ins and removes shown notifications. It also drops any pending
    // tap payload, so pending() cannot return it after clearing.
    prefs(getContext()).edit().remove("binding").putBoolean("challenges", false).putBoolean("engagement", false).commit();
    NotificationManagerCompat.from(getContext()).cancelAll();
    getActivity().getIntent().removeExtra("danooshPush");
    call.resolve();
  }

  @PluginMethod
  public void settings(PluginCall call) {
    try {
      // API 26 and above open the app's notification settings page; older versions fall back to
      // the general app details screen.
      Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
          : new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
      getActivity().startActivity(intent);
      call.resolve();
    } catch (Exception error) {
      call.reject("Settings unavailable");
    }
  }

  @PluginMethod
  public void installer(PluginCall call) {
    try {
      // getInstallSourceInfo exists from API 30, and earlier versions use the older installer
      // query. Any failure resolves with a null installer instead of rejecting.
      String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? getContext().getPackageManager().getInstallSourceInfo(getContext().getPackageName()).getInstallingPackageName()
          : getContext().getPackageManager().getInstallerPackageName(getContext().getPackageName());
      JSObject result = new JSObject();
      result.put("installer", installer);
      // The flag is true only when the installer package equals this fixed name; a null installer
      // gives false.
      result.put("isBazaar", "com.farsitel.bazaar".equals(installer));
      call.resolve(result);
    } catch (Exception error) {
      JSObject result = new JSObject();
      result.put("installer", null);
      result.put("isBazaar", false);
      call.resolve(result);
    }
  }

  private JSObject navigation(Intent intent) {
    try {
      String payload = intent.getStringExtra("danooshPush");
      // The extra is removed before parsing, so each payload is handed out at most once, even when
      // it turns out invalid.
      intent.removeExtra("danooshPush");
      if (payload == null) return null;
      JSObject data = new JSObject(payload);
      // The payload is re-checked against the current binding, flags and time, with received set
      // to false.
      return DanooshPushMessage.valid(data, prefs(getContext()), System.currentTimeMillis(), false) ? data : null;
    } catch (Exception error) {
      return null;
    }
  }

  @PluginMethod
  public void pending(PluginCall call) {
    JSObject result = new JSObject();
    JSObject navigation = navigation(getActivity().getIntent());
    if (navigation != null) result.put("navigation", navigation);
    call.resolve(result);
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    // BridgeActivity hands the launch intent here too when it loads; that payload stays for pending().
    if (intent == getActivity().getIntent()) return;
    JSObject navigation = navigation(intent);
    // retainUntilConsume is true, so the event is kept for a listener that registers later.
    if (navigation != null) notifyListeners("navigation", navigation, true);
  }

  static void tokenChanged() {
    DanooshPushPlugin plugin = active;
    if (plugin != null) plugin.notifyListeners("tokenChanged", new JSObject());
  }
}
