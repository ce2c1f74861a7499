/*
 * Registers an instance with DriverManager when the class loads, so a test must load this class
 * before it uses a watched URL. connect opens the inner connection, records it, and returns a
 * proxy that records every Statement returned by any connection method. open later counts how many
 * recorded objects are still open. Both lists are shared static state, and the class-locked
 * methods watch and open guard them.
 */
package net.pridetia.lib.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A JDBC driver for the tests: "jdbc:watched:h2:..." opens "jdbc:h2:..." and keeps each
 * connection it opens and each statement prepared on one, so a test can count those left open.
 */
public class WatchedDriver implements Driver {
  private static final String PREFIX = "jdbc:watched:";

  static final List<AutoCloseable> connections = new ArrayList<AutoCloseable>();

  static final List<AutoCloseable> statements = new ArrayList<AutoCloseable>();

  static {
    try {
      DriverManager.registerDriver(new WatchedDriver());
    } catch (SQLException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  static synchronized int open(List<AutoCloseable> watched) throws SQLException {
    int open = 0;
    for (AutoCloseable closeable : watched) {
      // Entries are only ever added as a Connection or a Statement, so anything that is not a
      // Connection is treated as a Statement.
      if (closeable instanceof Connection ? !((Connection) closeable).isClosed() : !((Statement) closeable).isClosed()) {
        ++open;
      }
    }
    return open;
  }

  private static synchronized <T extends AutoCloseable> T watch(List<AutoCloseable> watched, T closeable) {
    watched.add(closeable);
    return closeable;
  }

  public Connection connect(String url, Properties info) throws SQLException {
    // Returning null for a URL without the prefix lets DriverManager try its other registered
    // drivers.
    if (!acceptsURL(url)) {
      return null;
    }
    // Drops the prefix and puts "jdbc:" back, so "jdbc:watched:h2:mem:t" becomes "jdbc:h2:mem:t".
    // This driver rejects that URL, so DriverManager hands it to another registered driver instead
    // of calling back in here.
    Connection connection = watch(connections, DriverManager.getConnection("jdbc:" + url.substring(PREFIX.length()), info));
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
        (proxy, method, args) -> {
          try {
            Object result = method.invoke(connection, args);
            return result instanceof Statement ? watch(statements, (Statement) result) : result;
          } catch (InvocationTargetException ex) {
            // Rethrows the exception the real connection raised, such as an SQLException, rather
            // than the reflection wrapper around it.
            throw ex.getCause();
          }
        });
  }

  public boolean acceptsURL(String url) {
    return url.startsWith(PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
