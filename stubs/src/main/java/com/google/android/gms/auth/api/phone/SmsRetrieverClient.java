/*
 * Stand-in for the Play services app's SMS Retriever client: starting the retriever always
 * succeeds here; the code arrives later as the SMS_RETRIEVED_ACTION broadcast.
 */
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
  public Task<Void> startSmsRetriever() {
    return Tasks.forResult(null);
  }
}
