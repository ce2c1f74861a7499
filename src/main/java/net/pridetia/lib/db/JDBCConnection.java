/*
 * Keeps one lazily opened JDBC connection built from a DatabaseConfiguration and hands out
 * prepared statements and metadata from it. Every use goes through getConnection, which closes and
 * reopens the connection when its lifetime deadline has passed or when the configured test query
 * fails. The String and update-statement variants reset the connection and retry once when
 * preparing fails. close and reset drop the connection so the next call opens a new one, and
 * statements prepared earlier belong to the dropped connection.
 */
package net.pridetia.lib.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import net.pridetia.lib.render.RenderException;
import net.pridetia.lib.sql.PrepareableStatement;
import net.pridetia.lib.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JDBCConnection implements DatabaseConnection {
  private static Log log = LogFactory.getLog(JDBCConnection.class);

  private DatabaseConfiguration config = null;

  protected DatabaseConfiguration getConfig() {
    return config;
  }

  /**
   * An absolute deadline in epoch milliseconds, not a duration. It starts at 0, so the first
   * getConnection sees it as expired and resets before opening.
   */
  private long timeout = 0;

  protected void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  protected boolean isTimeout() {
    return timeout < System.currentTimeMillis();
  }

  private java.sql.Connection connection = null;

  /**
   * Works in three steps: drop the connection if its deadline passed, drop it if the test query
   * fails, then open one if none is held. Example: opened at 1,000,000 ms with a configured
   * timeout of 3,600,000 gives a deadline of 4,600,000, and the first call after that reconnects.
   */
  public synchronized java.sql.Connection getConnection() throws DatabaseException {
    if (isTimeout()) {
      reset();
    }

    if (connection != null) {
      String testSql = getConfig().getTestsql();

      if (testSql != null) {
        try {
          // Any SQLException from preparing or running the test query clears the connection so the
          // open step below replaces it. With no testsql configured this check is skipped.
          java.sql.PreparedStatement stmt = connection.prepareStatement(testSql);
          stmt.execute();
          stmt.close();
        } catch (SQLException exc) {
          reset();
        }
      }
    }

    if (connection == null) {
      try {
        String driver = getConfig().getDriver();
        // Loading the driver class by name lets it register with DriverManager before the URL is
        // resolved.
        Class.forName(driver);
        String url = getConfig().getUrl();
        String user = getConfig().getUser();
        String password = getConfig().getPassword();
        connection = DriverManager.getConnection(url, user, password);
        // The deadline is counted from the moment of opening, not from the last use.
        setTimeout(System.currentTimeMillis() + getConfig().getTimeout());
      } catch (ClassNotFoundException ex) {
        // Clearing before throwing leaves no half-opened state, so a later call starts fresh.
        reset();
        throw new DatabaseException("JDBC driver not found", ex);
      } catch (SQLException ex) {
        reset();
        throw new DatabaseException(ex + " while opening JDBC connection", ex);
      }
    }

    return connection;
  }

  public JDBCConnection(DatabaseConfiguration config) {
    this.config = config;
  }

  /**
   * Any exception from closing is only logged as a warning, including one raised when no
   * connection is held, and the field is cleared either way.
   */
  public void close() {
    try {
      connection.close();
    } catch (Exception ex) {
      log.warn(ex);
    }
    connection = null;
  }

  public synchronized void reset() {
    close();
  }

  /**
   * Parameters are bound by 1-based position in the order the iterator returns them, e.g. params
   * [42, "x"] become setObject(1, 42) and setObject(2, "x").
   */
  public java.sql.PreparedStatement prepareStatement(PrepareableStatement stmt)
    throws DatabaseException
  {
    try {
      java.sql.PreparedStatement result = getConnection()
        .prepareStatement(stmt.getQuery());
  
      Iterator it = stmt.getParams().iterator();
      int i = 1;
  
      while (it.hasNext()) {
        result.setObject(i++, it.next());
      }
  
      return result;
    } catch (SQLException ex) {
      throw new DatabaseException(ex);
    }
  }

  /**
   * Renders the statement to SQL with its parameters, then binds them through the
   * PrepareableStatement overload; a RenderException becomes a DatabaseException.
   */
  public java.sql.PreparedStatement prepareStatement(Statement stmt)
    throws DatabaseException
  {
    try {
      return prepareStatement(stmt.renderStatement());
    } catch (RenderException ex) {
      throw new DatabaseException(ex);
    }
  }

  /**
   * Tries once, and if preparing fails resets and tries once more on a new connection. A second
   * failure is thrown, and a DatabaseException from opening the connection is not retried.
   */
  public java.sql.PreparedStatement prepareStatement(String query)
    throws DatabaseException
  {
    java.sql.PreparedStatement result = null;

    try {
      result = getConnection().prepareStatement(query);
    } catch(SQLException ex) {
      log.warn("PREPARE STATEMENT FAILED, OPENING NEW CONNECTION", ex);
      result = null;
      reset();
    }

    if (result == null) {
      log.info("+ RETRY...");
      try {
        result = getConnection().prepareStatement(query);
      } catch (SQLException ex) {
        throw new DatabaseException(ex);
      }
    }

    return result;
  }

  /**
   * Same retry as prepareStatement(String), but the statement yields forward-only, updatable
   * result sets, which moveToInsertRow, insertRow and updateRow need.
   */
  public java.sql.PreparedStatement prepareUpdateStatement(String query)
      throws DatabaseException {
      java.sql.PreparedStatement result = null;

      try {
        result = getConnection().prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
      } catch(SQLException ex) {
        log.warn("PREPARE STATEMENT FAILED, OPENING NEW CONNECTION", ex);
        result = null;
        reset();
      }

      if (result == null) {
        log.info("+ RETRY...");
        try {
          result = getConnection().prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        } catch (SQLException ex) {
          throw new DatabaseException(ex);
        }
      }

      return result;
    }

  public DatabaseMetaData getMetaData() throws DatabaseException {
    try {
      // Goes through getConnection, so an expired or failing connection is replaced before its
      // metadata is read.
      return getConnection().getMetaData();
    } catch (SQLException ex) {
      throw new DatabaseException(ex);
    }
  }
}
