// Stand-in for Dynatrace OneAgent's OkCallback, which no registry here serves: it runs the call
// as it is, without the agent's monitoring.
package com.dynatrace.android.callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class OkCallback {

  public static Response execute(Call call) throws IOException {
    return call.execute();
  }
}
