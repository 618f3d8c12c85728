/*
 * Runs the public XmlPrefs calls end to end against prefs.xml in the Robolectric application's
 * files directory and prints each result. The sequence is two puts, reads of both keys and of one
 * never stored, then clear and a reread of user.
 */
package com.cmcc.sso.store;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's start: Robolectric is the Android host, and this does the host's part. Run it with
 * mvn -q test -Dtest=XmlPrefsExample
 */
@RunWith(RobolectricTestRunner.class)
public class XmlPrefsExample {
  @Test
  public void run() {
    String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "prefs.xml").getPath();
    System.out.println("putValue(user, alice) = " + XmlPrefs.putValue(path, "user", "alice"));
    System.out.println("putValue(city, Paris) = " + XmlPrefs.putValue(path, "city", "Paris"));
    System.out.println("getValue(user) = " + XmlPrefs.getValue(path, "user"));
    System.out.println("getValue(city) = " + XmlPrefs.getValue(path, "city"));
    // A key that was never stored shows what getValue returns when nothing matches.
    System.out.println("getValue(absent) = " + XmlPrefs.getValue(path, "absent"));
    XmlPrefs.clear(path);
    System.out.println("clear()");
    // Reading user after clear shows whether clear removed entries written earlier in the same
    // run.
    System.out.println("getValue(user) = " + XmlPrefs.getValue(path, "user"));
  }
}
