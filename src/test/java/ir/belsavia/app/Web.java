package ir.belsavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the host does and talks to its bridge as the web layer does. */
final class Web {
  static MainActivity start(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  static void post(MainActivity activity, String callbackId, String pluginId, String methodName, String options) throws Exception {
    MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    handler.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId).put("methodName", methodName).put("options", new JSONObject(options)).toString());
  }

  /** Adds a listener as the web layer does, with its event's name as callback id, and waits until it is registered. */
  static void listen(MainActivity activity, String pluginId, String eventName) throws Exception {
    post(activity, eventName, pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
    for (int i = 0; i < 300 && activity.getBridge().getSavedCall(eventName) == null; i++) Thread.sleep(10);
  }

  static JSONObject call(MainActivity activity, String pluginId, String methodName, String options) throws Exception {
    post(activity, methodName, pluginId, methodName, options);
    return answer(activity, methodName);
  }

  /** What the bridge sends back to callbackId within three seconds, or null; each answer is read once. */
  static JSONObject answer(MainActivity activity, String callbackId) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    for (int i = 0; i < 300; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
        webView.evaluateJavascript("", null);
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
      }
      Thread.sleep(10);
    }
    return null;
  }
}
