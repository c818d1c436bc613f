package com.dormetix.app.android.sendiu;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class Utils {

  /**
   * The type of the current data network, as TelephonyManager reports it (for example "13" for
   * LTE). Needs READ_PHONE_STATE.
   */
  public static String getNetwork(Context context) {
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    return String.valueOf(telephonyManager.getDataNetworkType());
  }

  /**
   * The device's Android version, such as "15".
   */
  public static String currentVersion() {
    return Build.VERSION.RELEASE;
  }
}
