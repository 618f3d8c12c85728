/*
 * Derives an entry's tag suffix from the key's String hash code, written as unsigned hex digits.
 */
package com.cmcc.sso.store;

public final class KeyHasher {
  /**
   * The key's hash as hex digits, so that "TAG" + hash is a valid XML element name for any key.
   */
  public static String hash(String key) {
    return Integer.toHexString(key.hashCode());
  }
}
