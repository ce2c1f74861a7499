/*
 * Checks that the config bean's string-keyed set and get reach its typed setters and getters, and
 * that bad values and unknown keys fail.
 */
package net.pridetia.lib.db;

import static net.pridetia.lib.db.ServiceTest.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DatabaseConfigBeanTest {
  private final DatabaseConfigBean config = new DatabaseConfigBean();

  @Test
  public void settingsAreSetAndReadByKey() throws Exception {
    config.set("url", "jdbc:h2:mem:bean");
    // The string reaches a setter that takes a String, so get gives back "90000" while getTimeout
    // gives the long.
    config.set("timeout", "90000");
    assertEquals("jdbc:h2:mem:bean", config.getUrl());
    assertEquals(90000L, config.getTimeout());
    assertEquals("90000", config.get("timeout"));
    assertNull(config.get("testsql"));
  }

  @Test
  public void badTimeoutAndUnknownKeyFail() throws Exception {
    // The failed parse must leave the default timeout in place.
    assertFails("InvocationTargetException", () -> config.set("timeout", "abc"));
    assertEquals(DatabaseConfiguration.DEFAULT_TIMEOUT, config.getTimeout());
    assertFails("NoSuchMethodException", () -> config.set("nosuch", "x"));
    assertFails("NoSuchMethodException", () -> config.get("nosuch"));
  }
}
