/*
 * Hosts the Capacitor bridge, registering the push and SMS retriever plugins before super.onCreate
 * builds the bridge.
 */
package ir.belsavia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(DanooshPushPlugin.class);
    registerPlugin(DanooshSmsRetrieverPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
