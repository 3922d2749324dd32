/*
 * Starts listening sessions on the DanooshSmsRetriever plugin and feeds it SMS Retriever
 * broadcasts, checking the otp events the web layer gets. The before step launches the activity
 * and adds the otp listener, so each test sees events through Web.answer. A session answers at
 * most one event. It ends on that event, a stop with its own id, a newer start or a five-minute
 * timeout.
 */
package ir.belsavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DanooshSmsRetrieverPluginTest {
  private MainActivity activity;

  private JSONObject call(String method, String sessionId) throws Exception {
    return Web.call(activity, "DanooshSmsRetriever", method, "{\"sessionId\":\"" + sessionId + "\"}");
  }

  /** Sends the broadcast as Play services does; answers the otp event it gives, or null. */
  private JSONObject deliver(int status, String text) throws Exception {
    activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(status)).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text), SmsRetriever.SEND_PERMISSION);
    JSONObject event = Web.answer(activity, "otp");
    return event == null ? null : event.getJSONObject("data");
  }

  @Before
  public void listen() throws Exception {
    activity = Web.start(null);
    Web.listen(activity, "DanooshSmsRetriever", "otp");
  }

  @Test
  public void aRetrievedCodeReachesTheWebLayerOnce() throws Exception {
    assertEquals("{\"listening\":true}", call("start", "42").getJSONObject("data").toString());
    // The event names the session, the state code and the extracted digits; the trailing hash line
    // of the SMS is left out.
    assertEquals("{\"sessionId\":\"42\",\"state\":\"code\",\"code\":\"123456\"}", deliver(CommonStatusCodes.SUCCESS, "<#> Code: 123456\nFA+9qCX9VSu").toString());
    // The session ended with its first event, so a second SMS brings nothing.
    assertNull(deliver(CommonStatusCodes.SUCCESS, "<#> Code: 654321"));
  }

  @Test
  public void aSessionEndsOnItsFirstEventItsStopOrANewStart() throws Exception {
    // A session id containing a letter is rejected.
    assertEquals("Invalid listening session", call("start", "4a").getJSONObject("error").getString("message"));
    call("start", "1");
    assertEquals("unavailable", deliver(CommonStatusCodes.SUCCESS, "no code").getString("state"));
    call("start", "2");
    assertEquals("timeout", deliver(CommonStatusCodes.TIMEOUT, null).getString("state"));
    call("start", "3");
    // A stop with another session's id leaves session 3 listening.
    call("stop", "9");
    assertEquals("3", deliver(CommonStatusCodes.SUCCESS, "1234").getString("sessionId"));
    call("start", "4");
    // A newer start replaces the running session, so the event carries 5.
    call("start", "5");
    assertEquals("5", deliver(CommonStatusCodes.SUCCESS, "1234").getString("sessionId"));
    call("start", "6");
    call("stop", "6");
    assertNull(deliver(CommonStatusCodes.SUCCESS, "1234"));
  }

  @Test
  public void listeningEndsAfterFiveMinutes() throws Exception {
    call("start", "7");
    // Advances the main looper's clock by five minutes, which fires the session's timeout without
    // any broadcast.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    assertEquals("timeout", Web.answer(activity, "otp").getJSONObject("data").getString("state"));
    assertNull(deliver(CommonStatusCodes.SUCCESS, "1234"));
  }
}
