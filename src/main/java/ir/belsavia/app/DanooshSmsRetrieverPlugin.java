/*
 * Listens for a one-time code through the Play services SMS Retriever, one session at a time, and
 * reports it to the web layer as otp events. All state is touched on the main thread: start and
 * stop hop there, and the receiver and deadlines run on a main-looper handler. start() clears any
 * earlier session, registers a receiver and allows 2 s for the retriever to start. Success
 * resolves the call with listening true and arms a 5 minute listen deadline; every failure path
 * runs cleanup, which resolves the call with false.
 */
package ir.belsavia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

@CapacitorPlugin(name = "DanooshSmsRetriever")
public class DanooshSmsRetrieverPlugin extends Plugin {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private BroadcastReceiver receiver;
  private String sessionId;
  /**
   * The start call still awaiting an answer; resolveStart settles it once and then nulls it.
   */
  private PluginCall starting;
  private Runnable startDeadline;
  private Runnable listenDeadline;

  @PluginMethod
  public void start(PluginCall call) {
    getActivity().runOnUiThread(() -> startOnMain(call));
  }

  private void startOnMain(PluginCall call) {
    cleanup();
    String id = call.getString("sessionId");
    // Only digit-only session ids are accepted; a rejected call leaves no listener behind because
    // cleanup has already run.
    if (id == null || !id.matches("[0-9]+")) {
      call.reject("Invalid listening session");
      return;
    }
    sessionId = id;
    starting = call;
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Comparing the captured id with the current sessionId turns broadcasts that arrive after
        // cleanup or after a newer start into no-ops.
        if (!id.equals(sessionId) || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null) return;
        if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
          String code = SmsOtpMessage.extract(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
          // A retrieved SMS from which SmsOtpMessage extracts no code is reported as unavailable.
          emit(id, code == null ? "unavailable" : "code", code);
          cleanup();
        } else if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
          emit(id, "timeout", null);
          cleanup();
        }
      }
    };
    try {
      // SEND_PERMISSION limits senders to holders of the retriever's permission. The receiver is
      // exported because the broadcast comes from another package, and it runs on the main-looper
      // handler.
      ContextCompat.registerReceiver(
          getContext(),
          receiver,
          new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
          SmsRetriever.SEND_PERMISSION,
          handler,
          ContextCompat.RECEIVER_EXPORTED
      );
      startDeadline = () -> {
        if (id.equals(sessionId)) cleanup();
      };
      // If startSmsRetriever has not succeeded within 2 s, cleanup resolves the start call with
      // listening false.
      handler.postDelayed(startDeadline, 2000);
      SmsRetriever.getClient(getContext()).startSmsRetriever()
          .addOnSuccessListener(result -> {
            if (!id.equals(sessionId)) return;
            handler.removeCallbacks(startDeadline);
            startDeadline = null;
            resolveStart(true);
            listenDeadline = () -> {
              if (id.equals(sessionId)) {
                emit(id, "timeout", null);
                cleanup();
              }
            };
            handler.postDelayed(listenDeadline, 300000);
          })
          .addOnFailureListener(error -> {
            if (id.equals(sessionId)) cleanup();
          });
    } catch (Exception error) {
      cleanup();
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (call.getString("sessionId", "").equals(sessionId)) {
        cleanup();
      }
      call.resolve();
    });
  }

  private void emit(String id, String state, String code) {
    JSObject result = new JSObject();
    result.put("sessionId", id);
    result.put("state", state);
    if (code != null) result.put("code", code);
    notifyListeners("otp", result);
  }

  private void resolveStart(boolean listening) {
    if (starting == null) return;
    JSObject result = new JSObject();
    result.put("listening", listening);
    starting.resolve(result);
    starting = null;
  }

  private void cleanup() {
    // sessionId is cleared first, so any callback still queued sees a different session and does
    // nothing.
    sessionId = null;
    if (startDeadline != null) handler.removeCallbacks(startDeadline);
    if (listenDeadline != null) handler.removeCallbacks(listenDeadline);
    startDeadline = null;
    listenDeadline = null;
    if (receiver != null) {
      // Unregistering a receiver that is already gone throws IllegalArgumentException, which is
      // ignored.
      try {
        getContext().unregisterReceiver(receiver);
      } catch (IllegalArgumentException ignored) {
      }
      receiver = null;
    }
    // Resolving here means every start call ends with false unless the success listener answered
    // it first.
    resolveStart(false);
  }

  @Override
  protected void handleOnDestroy() {
    // Posted to the main-looper handler so that cleanup stays on the thread that owns this state.
    handler.post(this::cleanup);
  }
}
