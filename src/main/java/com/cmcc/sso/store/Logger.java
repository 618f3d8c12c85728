/*
 * Sends messages to Android's Log at debug, info, warn and error levels, all under the single tag
 * XmlPrefs.
 */
package com.cmcc.sso.store;

import android.util.Log;

public final class Logger {
  private static final String TAG = "XmlPrefs";

  public static void debug(String msg) {
    Log.d(TAG, msg);
  }

  public static void info(String msg) {
    Log.i(TAG, msg);
  }

  public static void warn(String msg) {
    Log.w(TAG, msg);
  }

  public static void error(String msg) {
    Log.e(TAG, msg);
  }
}
