/*
 * Both directions pass Android's NO_WRAP flag, so encode produces one unbroken, padded line for
 * the XML text.
 */
package com.cmcc.sso.store;

import android.util.Base64;

/**
 * The XML file's encoding of each entry's key and value bytes: standard Base64 on one line.
 */
public final class Base64Codec {
  public static String encode(byte[] data) {
    return Base64.encodeToString(data, Base64.NO_WRAP);
  }

  public static byte[] decode(String text) {
    return Base64.decode(text, Base64.NO_WRAP);
  }
}
