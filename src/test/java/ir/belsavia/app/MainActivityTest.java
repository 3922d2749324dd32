/*
 * Checks that launching MainActivity registers both plugins on the bridge and that a call reaches
 * one: pending answers an empty object when no notification tap is held.
 */
package ir.belsavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeWithBothPluginsAndAnswersACall() throws Exception {
    MainActivity activity = Web.start(null);
    assertNotNull(activity.getBridge().getPlugin("DanooshPush"));
    assertNotNull(activity.getBridge().getPlugin("DanooshSmsRetriever"));
    assertEquals("{}", Web.call(activity, "DanooshPush", "pending", "{}").getJSONObject("data").toString());
  }
}
