/*
 * Reaches the service's current connection through its metadata to see whether a call reuses it.
 * Calls made within the timeout share one connection, while a zero timeout or a failing test query
 * makes the next call open another.
 */
package net.pridetia.lib.db;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.Test;

/**
 * When JDBCService keeps its connection and when it opens a new one.
 */
public class JDBCConnectionTest {
  private final JDBCService db = new JDBCService(ServiceTest.h2("connection"));

  private Connection connection() throws Exception {
    return db.getMetaData().getConnection();
  }

  @Test
  public void reopensAfterItsTimeout() throws Exception {
    Connection first = connection();
    assertSame(first, connection());

    // With timeout 0, the 5 ms sleep passes the limit, so the next call must close the old
    // connection and hand out a new one.
    db.setTimeout(0);
    first = connection();
    Thread.sleep(5);
    assertNotSame(first, connection());
    assertTrue(first.isClosed());
  }

  @Test
  public void reopensWhenTestsqlFails() throws Exception {
    db.setTestsql("SELECT 1");
    Connection first = connection();
    assertSame(first, connection());

    db.setTestsql("SELECT * FROM NO_SUCH_TABLE");
    first = connection();
    assertNotSame(first, connection());
  }
}
