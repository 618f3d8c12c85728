/*
 * Moves whole-file text between a String and a FileChannel. write either appends at the end or
 * truncates and rewrites from zero, and read gathers 4 KB chunks until end of stream.
 */
package com.cmcc.sso.store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the XML file's text as UTF-8 through a channel whose lock the caller holds and
 * which the caller closes.
 */
public final class XmlFileIo {
  public static void write(FileChannel channel, String content, boolean append) throws IOException {
    if (append) {
      channel.position(channel.size());
    } else {
      channel.truncate(0);
      channel.position(0);
    }
    ByteBuffer buffer = ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8));
    // A single channel write may take only part of the buffer, so the loop repeats until every
    // byte is out.
    while (buffer.hasRemaining()) {
      channel.write(buffer);
    }
  }

  public static String read(FileChannel channel, boolean fromStart) throws IOException {
    if (fromStart) {
      channel.position(0);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteBuffer buffer = ByteBuffer.allocate(4096);
    while (channel.read(buffer) != -1) {
      // Decoding only after all chunks are joined keeps a multi-byte UTF-8 character split across
      // two reads intact.
      out.write(buffer.array(), 0, buffer.position());
      buffer.clear();
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
