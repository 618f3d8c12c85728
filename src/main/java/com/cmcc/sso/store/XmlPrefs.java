/*
 * Keeps string key/value pairs in an XML file under a map root, with one child element per entry
 * whose text is JSON holding the Base64-encoded key and value. Each public call goes through
 * readMap or writeMap. Those read or rewrite the whole file through XmlFileIo while holding a
 * FileChannel lock, taken by tryLock with retries 200 ms apart. putValue reads the full map, adds
 * one entry and writes everything back. Every method is static synchronized, so calls in one
 * process run one at a time, and lockWaitAttempts is shared by the read and write paths.
 */
package com.cmcc.sso.store;

import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import com.cmcc.proxy.IoUtils;

public final class XmlPrefs {
  /**
   * Record of the most lock attempts any read or write has needed. A wait is logged only when it
   * beats this record: the first lock, taken at once, logs "wait lock for 200MS", and later
   * one-attempt waits stay silent.
   */
  private static long lockWaitAttempts = 0L;

  /**
   * Returns null for an empty key, for the key "map", when the read fails, or when the key is
   * absent.
   */
  public static synchronized String getValue(String filePath, String key) {
    String result = null;

    if ((!TextUtils.isEmpty(key)) && (!key.equals("map"))) {
      Map<String, String> map = readMap(filePath);
      if ((map != null) && map.containsKey(key)) {
        result = map.get(key);
      }
    }
    return result;
  }

  /**
   * Writes a map root with no entries, under the same lock handling as any write.
   */
  public static final synchronized void clear(String filePath)
  {
    Map map = new HashMap();
    writeMap(filePath, map);
  }

  /**
   * Read-modify-write of the whole file. If the read gives back an empty map, the rewritten file
   * holds only this entry; if the read fails, nothing is written and false is returned.
   */
  public static synchronized boolean putValue(String filePath, String key, String value)
  {
    com.cmcc.sso.store.Logger.debug("writeXml key " + key);
    Map map = readMap(filePath);
    if (map == null) {
      return false;
    }
    map.put(key, value);
    return writeMap(filePath, map);
  }

  /**
   * The XML is built in a StringWriter and passed to XmlFileIo.write only after serialization
   * finished, so a serializer exception returns false before XmlFileIo.write is called.
   */
  private static synchronized boolean writeMap(String filePath, Map<String, String> map)
  {
    com.cmcc.sso.store.Logger.debug("excuteWrite size " + map.size());

    RandomAccessFile randomFile = null;

    FileChannel channel = null;

    FileLock lock = null;
    Writer writer = null;
    try {
      File file = new File(filePath);
      // A missing file is created empty first, so the "rw" open below works on an existing file.
      if (!file.exists()) {
        file.createNewFile();
      }

      randomFile = new RandomAccessFile(file, "rw");

      channel = randomFile.getChannel();
      int waitCount = 0;
      // Retry taking the file lock every 200 ms before giving up
      while (true) {
        waitCount++;
        try {
          // The 22nd pass gives up, so there are at most 21 tryLock calls with about 4.2 s of
          // sleeping between them.
          if (waitCount > 21) {
            com.cmcc.sso.store.Logger.error("file is using by other process");

            return false;
          }
          // tryLock gives null while another process holds the lock, and throws while this one does;
          // both lead to a retry.
          lock = channel.tryLock();
          if (lock != null) {
            break;
          }
          Thread.sleep(200L);
        }
        catch (Exception e)
        {
          try {
            Thread.sleep(200L);
          } catch (InterruptedException e1) {
            e1.printStackTrace();
          }
        }
      }
      // waitCount includes the successful attempt, so a wait of 3 attempts is reported as 600 ms.
      if (waitCount > lockWaitAttempts) {
        lockWaitAttempts = waitCount;
        com.cmcc.sso.store.Logger.info("wait lock for " + waitCount * 200 + "MS");
      }
      writer = new StringWriter();

      XmlSerializer xmlSerializer = null;
      try {
        xmlSerializer = XmlPullParserFactory.newInstance().newSerializer();
        xmlSerializer.setOutput(writer);
        xmlSerializer.startDocument("utf-8", true);

        xmlSerializer.startTag(null, "map");
        // Each entry with a non-empty key becomes an element named TAG plus the key's hash, with
        // JSON text holding the Base64 forms of key and value, so the raw strings are not placed
        // in the XML.
        for (String key : map.keySet()) {
          if (TextUtils.isEmpty(key)) {
            continue;
          }
          JSONObject entry = new JSONObject();
          entry.put("key", Base64Codec.encode(key.getBytes()));
          entry.put("value", Base64Codec.encode(map.get(key).getBytes()));
          // readFile takes the key from the JSON and does not use the element name, so the tag
          // only has to be a legal XML name.
          String tag = "TAG" + KeyHasher.hash(key);

          xmlSerializer.startTag(null, tag);

          xmlSerializer.text(entry.toString());

          xmlSerializer.endTag(null, tag);
        }
        xmlSerializer.endTag(null, "map");
        try {
          xmlSerializer.endDocument();
        }
        catch (Exception e) {
          com.cmcc.sso.store.Logger.warn("file lock is released mannally for xml parser");
          lock.release();
          xmlSerializer.endDocument();
        }
        xmlSerializer.flush();
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }

      writer.flush();

      XmlFileIo.write(channel, writer.toString(), false);
      return true;
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    finally
    {
      IoUtils.closeQuietly(writer);
      IoUtils.closeQuietly(lock);
      IoUtils.closeQuietly(channel);
      IoUtils.closeQuietly(randomFile);
    }
    return false;
  }

  /**
   * Makes up to six reads: the first, then up to five retries, each after a random pause, while
   * the result is still null.
   */
  private static synchronized Map<String, String> readMap(String filePath)
  {
    Map map = null;
    int count = 0;
    try {
      map = readFile(filePath);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Retry with a random delay, then give up with null
      while (map == null) {
        count++;
        if (count > 5)
          break;
        // nextInt(200) yields 0 to 199, so each pause lasts 200 to 399 ms.
        long sleepTime = new Random().nextInt(200) + 200L;
        try {
          Thread.sleep(sleepTime);
        } catch (Exception e) {
        }
        com.cmcc.sso.store.Logger.warn("read xml failed " + count + ", finally try again...");
        try {
          map = readFile(filePath);
        } catch (Exception e) {
          e.printStackTrace();
        }

      }

      // A failed read comes back as null, and an empty file as an empty map.
      if ((map == null) || (map.size() <= 0)) {
        com.cmcc.sso.store.Logger.warn("empty xml...");
        return map;
      }
    }
    return map;
  }

  /**
   * Returns an empty map for a missing or empty file. Returns null when the lock is not taken
   * after 21 attempts, when XmlFileIo.read gives null, or when an exception escapes.
   */
  private static synchronized Map<String, String> readFile(String filePath)
  {
    File file = new File(filePath);

    Map map = new HashMap();
    FileChannel channel = null;
    FileLock lock = null;
    RandomAccessFile randomFile = null;
    boolean end = false;
    ByteArrayInputStream bais = null;
    int waitCount = 0;
    try {
      // A new file is created and an empty map returned without taking a lock.
      if (!file.exists()) {
        file.createNewFile();
        return map;
      }

      randomFile = new RandomAccessFile(file, "rw");

      channel = randomFile.getChannel();
      // Retry taking the file lock every 200 ms before giving up
      while (true) {
        waitCount++;
        try {
          if (waitCount > 21) {
            com.cmcc.sso.store.Logger.error("file is using by other process");

            return null;
          }

          lock = channel.tryLock();
          if (lock != null) {
            break;
          }
          Thread.sleep(200L);
        }
        catch (Exception e)
        {
          try {
            Thread.sleep(200L);
          } catch (InterruptedException e1) {
            e1.printStackTrace();
          }
        }
      }
      if (waitCount > lockWaitAttempts) {
        lockWaitAttempts = waitCount;
        com.cmcc.sso.store.Logger.info("wait lock for " + waitCount * 200 + "MS");
      }
      String xmlResult = XmlFileIo.read(channel, true);
      if (xmlResult == null) {
        return null;
      }
      if (xmlResult.length() == 0) {
        return map;
      }
      bais = new ByteArrayInputStream(xmlResult.getBytes("utf-8"));

      XmlPullParser parser = Xml.newPullParser();
      try
      {
        parser.setInput(bais, "utf-8");
      } catch (Exception e) {
        com.cmcc.sso.store.Logger.warn("file lock is released mannally for xml parser");
        lock.release();
        parser.setInput(bais, "utf-8");
      }

      int eventType = parser.getEventType();
      // Walks parser events until the document ends or the closing map tag is seen. Every start
      // tag other than map counts as one entry. If a key appears twice, the later entry replaces
      // the earlier one.
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (end) {
          break;
        }
        switch (eventType) {
        case XmlPullParser.START_TAG:
          String name = parser.getName();
          if (!"map".equals(name)) {
            // nextText reads up to and including the element's end tag, so the next() below moves
            // on to the following element.
            String value = parser.nextText();
            // An element with empty text or an empty decoded-from key is skipped rather than
            // stored.
            if (TextUtils.isEmpty(value)) {
              break;
            }
            JSONObject json = new JSONObject(value);
            String key = json.getString("key");
            value = json.getString("value");
            if (TextUtils.isEmpty(key)) {
              break;
            }
            key = new String(Base64Codec.decode(key));
            if (value != null)
              value = new String(Base64Codec.decode(value));
            map.put(key, value);
          }
          break;
        case XmlPullParser.END_TAG:
          if ("map".equals(parser.getName())) {
            end = true;
          }
          break;
        }
        // A parse error here ends the loop but still returns the entries read so far.
        try {
          eventType = parser.next();
        } catch (Exception e) {
          e.printStackTrace();
          break;
        }
      }

      return map;
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally
    {
      IoUtils.closeQuietly(bais);

      IoUtils.closeQuietly(lock);
      IoUtils.closeQuietly(channel);
      IoUtils.closeQuietly(randomFile);
    }
    return null;
  }
}
