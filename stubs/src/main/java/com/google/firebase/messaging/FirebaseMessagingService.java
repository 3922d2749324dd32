/*
 * Stand-in for Firebase Cloud Messaging's service, which the Play services app starts with new
 * tokens and incoming messages; here its callers hand them to the two callbacks directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public void onNewToken(String token) {}

  public void onMessageReceived(RemoteMessage message) {}
}
