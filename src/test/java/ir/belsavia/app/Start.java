/*
 * Produces output only, with no assertions: one line per plugin listing its class and bridge
 * method names, then a line with the URL last loaded into the WebView.
 */
package ir.belsavia.app;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethodHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start example: launches MainActivity under Robolectric and prints what its bridge loaded. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    MainActivity activity = Web.start(null);
    for (String id : new String[] {"DanooshPush", "DanooshSmsRetriever"}) {
      PluginHandle plugin = activity.getBridge().getPlugin(id);
      StringBuilder methods = new StringBuilder();
      // Each name gets a leading space, so the names follow the colon separated by spaces.
      for (PluginMethodHandle method : plugin.getMethods()) methods.append(' ').append(method.getName());
      System.out.println("plugin " + id + " (" + plugin.getPluginClass().getName() + "):" + methods);
    }
    System.out.println("page: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
  }
}
