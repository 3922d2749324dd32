/*
 * Stand-in for Firebase Cloud Messaging's message: the data payload as the Bundle of string
 * extras that the Play services app delivers.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String key : bundle.keySet()) {
      if (bundle.get(key) instanceof String) data.put(key, bundle.getString(key));
    }
    return data;
  }
}
