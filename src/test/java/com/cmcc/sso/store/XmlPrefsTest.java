/*
 * Tests XmlPrefs against files written by hand or through putValue, checking results and raw
 * bytes. It covers updates that keep other entries, failed puts that leave the file untouched,
 * reads that skip empty entries and stop at </map>, and clear and reads under file locks.
 * Cross-process locking uses LockHolder, started in a separate JVM by holdLock.
 */
package com.cmcc.sso.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlPrefsTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Every hand-built file starts with this prologue and the map root; each test adds entries and
   * the closing </map>.
   */
  private static final String HEAD = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?><map>";
  // {"key":"user","value":"alice é"} and {"key":"city","value":"Paris"}, Base64 of UTF-8
  private static final String USER = "<TAG2>{\"key\":\"dXNlcg==\",\"value\":\"YWxpY2Ugw6k=\"}</TAG2>";
  private static final String CITY = "<TAG3>{\"key\":\"Y2l0eQ==\",\"value\":\"UGFyaXM=\"}</TAG3>";

  private String path(String name) {
    return new File(folder.getRoot(), name).getPath();
  }

  /**
   * Every call writes the same given.xml, so a second call in one test replaces the first file's
   * text.
   */
  private String fileWith(String xml) throws Exception {
    String path = path("given.xml");
    Files.write(new File(path).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    return path;
  }

  private static byte[] bytes(String path) throws Exception {
    return Files.readAllBytes(new File(path).toPath());
  }

  /** Run in another process: takes the file's lock, and a second later writes the given text. */
  public static class LockHolder {
    /**
     * The lock is taken before "locked" is printed, so the parent resumes only once the file is
     * locked. The text is written a second later under the lock, which is released when the try
     * block closes.
     */
    public static void main(String[] args) throws Exception {
      try (RandomAccessFile file = new RandomAccessFile(args[0], "rw");
          FileLock lock = file.getChannel().lock()) {
        System.out.println("locked");
        Thread.sleep(1000L);
        file.setLength(0);
        file.write(args[1].getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  private static Process holdLock(String path, String xml) throws Exception {
    // Uses the test JVM's own java binary and class path, so LockHolder runs with this build's
    // classes.
    Process holder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), LockHolder.class.getName(), path, xml).start();
    holder.getInputStream().read(); // once the holder has the lock
    return holder;
  }

  @Test
  public void putValueSavesEachEntryAndKeepsTheOthers() {
    String path = path("prefs.xml");
    assertTrue(XmlPrefs.putValue(path, "user", "alice é"));
    // A key containing XML special characters and quotes must still read back exactly.
    assertTrue(XmlPrefs.putValue(path, "a <b> & \"c\"", "x"));
    assertTrue(XmlPrefs.putValue(path, "user", "bob"));
    assertEquals("bob", XmlPrefs.getValue(path, "user"));
    assertEquals("x", XmlPrefs.getValue(path, "a <b> & \"c\""));
  }

  @Test
  public void putValueLeavesTheFileUnchangedWhenItCannotReadItOrWriteTheEntry() throws Exception {
    // One case has an entry that is not JSON, the other a null value; both must return false with
    // the bytes unchanged.
    String path = fileWith(HEAD + USER + "<TAG9>not json</TAG9></map>");
    byte[] before = bytes(path);
    assertFalse(XmlPrefs.putValue(path, "city", "Paris"));
    assertArrayEquals(before, bytes(path));
    path = fileWith(HEAD + USER + CITY + "</map>");
    before = bytes(path);
    assertFalse(XmlPrefs.putValue(path, "zip", null));
    assertArrayEquals(before, bytes(path));
  }

  @Test
  public void getValueReadsTheFileAndAnswersNullForAbsentEmptyAndMapKeys() throws Exception {
    String path = fileWith(HEAD + USER + CITY + "</map>");
    assertEquals("alice é", XmlPrefs.getValue(path, "user"));
    assertEquals("Paris", XmlPrefs.getValue(path, "city"));
    assertNull(XmlPrefs.getValue(path, "absent"));
    assertNull(XmlPrefs.getValue(path, ""));
    // The key map names the root element, yet it must still read as absent.
    assertNull(XmlPrefs.getValue(path, "map"));
    // One unparsable entry makes the whole read answer null, even for a key whose own entry is
    // valid.
    assertNull(XmlPrefs.getValue(fileWith(HEAD + USER + "<TAG9>not json</TAG9></map>"), "user"));
  }

  @Test
  public void clearEmptiesTheFile() throws Exception {
    String path = path("prefs.xml");
    XmlPrefs.putValue(path, "user", "alice");
    XmlPrefs.putValue(path, "city", "Paris");
    XmlPrefs.clear(path);
    assertNull(XmlPrefs.getValue(path, "user"));
    assertNull(XmlPrefs.getValue(path, "city"));
    String xml = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    // Checks the raw text too: no entry element may remain after clear.
    assertFalse(xml, xml.contains("TAG"));
  }

  @Test
  public void readingPassesOverEmptyEntriesAndStopsAtTheClosingRoot() throws Exception {
    // Empty TAG1 and TAG4 entries and junk after </map> surround the valid entries, and neither
    // may disturb their reads.
    String path = fileWith(HEAD + "<TAG1></TAG1>" + USER
        + "<TAG4>{\"key\":\"\",\"value\":\"eA==\"}</TAG4>" + CITY + "</map>" + "<TAG5>junk");
    assertEquals("alice é", XmlPrefs.getValue(path, "user"));
    assertEquals("Paris", XmlPrefs.getValue(path, "city"));
  }

  @Test
  public void clearLeavesAFileLockedByAnotherHolderUnchanged() throws Exception {
    String path = path("prefs.xml");
    XmlPrefs.putValue(path, "user", "alice");
    byte[] before = bytes(path);
    try (RandomAccessFile file = new RandomAccessFile(path, "rw");
        FileChannel channel = file.getChannel();
        FileLock lock = channel.lock()) {
      // clear runs while this test holds the file's lock, and it must return with the bytes and
      // the entry unchanged.
      XmlPrefs.clear(path);
    }
    assertArrayEquals(before, bytes(path));
    assertEquals("alice", XmlPrefs.getValue(path, "user"));
  }

  @Test
  public void readAndClearWaitForAnotherProcessThatHoldsTheLock() throws Exception {
    // The file starts empty, so getValue can only find user by waiting for the holder's write a
    // second later.
    String path = fileWith("");
    Process holder = holdLock(path, HEAD + USER + "</map>");
    assertEquals("alice é", XmlPrefs.getValue(path, "user"));
    holder.waitFor();
    holder = holdLock(path, HEAD + CITY + "</map>");
    // clear must likewise wait for the holder's CITY write; clearing first would leave city
    // readable afterwards.
    XmlPrefs.clear(path);
    holder.waitFor();
    assertNull(XmlPrefs.getValue(path, "city"));
  }
}
