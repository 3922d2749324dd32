/*
 * Stand-in for the SMS Retriever API of the Google Play services app, which this machine lacks:
 * the constants the app reads, with the platform's published values, and getClient. The SMS
 * itself arrives later as the SMS_RETRIEVED_ACTION broadcast.
 */
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {
  public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
  public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
  public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
  public static final String SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND";

  public static SmsRetrieverClient getClient(Context context) {
    return new SmsRetrieverClient();
  }
}
