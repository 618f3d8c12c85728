/*
 * One helper for cleanup paths; the catch takes any Exception, checked or runtime, but an Error
 * still propagates.
 */
package com.cmcc.proxy;

public final class IoUtils {
  /**
   * Closes a stream, channel, file or lock, passing over null and swallowing what the close throws.
   */
  public static void closeQuietly(AutoCloseable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (Exception e) {
    }
  }
}
