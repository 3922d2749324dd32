/*
 * Stand-in for Firebase Cloud Messaging, whose tokens come from the Play services app and Google's
 * servers: the token is made once per installation and kept in the default FirebaseApp's
 * preferences. getInstance needs the default FirebaseApp, as the real one does.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
  private final SharedPreferences preferences;

  private FirebaseMessaging(Context context) {
    preferences = context.getSharedPreferences("firebase.messaging", Context.MODE_PRIVATE);
  }

  public static FirebaseMessaging getInstance() {
    return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
  }

  /** Nothing here fetches a token on its own, so there is no automatic start to turn off. */
  public void setAutoInitEnabled(boolean enabled) {}

  public Task<String> getToken() {
    String token = preferences.getString("token", null);
    if (token == null) {
      token = UUID.randomUUID().toString();
      preferences.edit().putString("token", token).apply();
    }
    return Tasks.forResult(token);
  }
}
