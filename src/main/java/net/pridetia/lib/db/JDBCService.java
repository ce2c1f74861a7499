/*
 * Implements the database service on JDBC, with its settings held as string key-value pairs in a
 * DatabaseConfiguration and read by one lazily created JDBCConnection. Changing any setting resets
 * that connection so the next call reopens with the new values. Queries are built as statement
 * objects, rendered and prepared on the connection, and returned as JDBCResult iterators that
 * close their statements after the last row. Inserts and updates go through an updatable ResultSet
 * selected by primary key, whose writable columns are filled from an UpdateSet.
 */
package net.pridetia.lib.db;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.pridetia.lib.sql.Column;
import net.pridetia.lib.sql.DeleteStatement;
import net.pridetia.lib.sql.DeleteStatementBean;
import net.pridetia.lib.sql.SelectStatement;
import net.pridetia.lib.sql.SelectStatementBean;
import net.pridetia.lib.sql.SortColumn;
import net.pridetia.lib.sql.Table;
import net.pridetia.lib.sql.TableReference;
import net.pridetia.lib.sql.UpdateSet;
import net.pridetia.lib.sql.UpdateSetBean;
import net.pridetia.lib.sql.UpdateStatement;
import net.pridetia.lib.term.BooleanBinaryTerm;
import net.pridetia.lib.term.Parameter;
import net.pridetia.lib.term.Term;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class JDBCService implements DatabaseService {
  /**
   * Created on first use with the service itself as its configuration, so settings changed through
   * set are read when the connection reopens.
   */
  private JDBCConnection connection = null;

  protected synchronized JDBCConnection getConnection() {
    if (connection == null) {
      connection = new JDBCConnection(this);
    }

    return connection;
  }

  private final DatabaseConfiguration config;

  protected DatabaseConfiguration getConfig() {
    return config;
  }

  public String get(String key) throws DatabaseException {
    return getConfig().get(key);
  }

  /**
   * The reset closes the current connection, so statements and results prepared before the change
   * can no longer be used.
   */
  public void set(String key, String value) throws DatabaseException {
    getConfig().set(key, value);
    reset();
  }

  public String getDriver() throws DatabaseException {
    return get("driver");
  }

  public void setDriver(String driver) throws DatabaseException {
    set("driver", driver);
  }

  public String getEngine() throws DatabaseException {
    return get("engine");
  }

  public void setEngine(String engine) throws DatabaseException {
    set("engine", engine);
  }

  public String getPassword() throws DatabaseException {
    return get("password");
  }

  public void setPassword(String password) throws DatabaseException {
    set("password", password);
  }

  public String getPrefix() throws DatabaseException {
    return get("prefix");
  }

  public void setPrefix(String tablePrefix) throws DatabaseException {
    set("prefix", tablePrefix);
  }

  public String getTestsql() throws DatabaseException {
    return get("testsql");
  }

  public void setTestsql(String testSQL) throws DatabaseException {
    set("testsql", testSQL);
  }

  /**
   * Defaults to one hour, 1000 × 60 × 60 = 3,600,000 ms. A missing or unparseable timeout setting
   * falls back to it, e.g. "90000" gives 90 seconds and "abc" gives one hour.
   */
  public long getTimeout() {
    long result = DEFAULT_TIMEOUT;

    try {
      result = Long.parseLong(get("timeout"));
    } catch (Exception ex) {
      // Use default
    }

    return result;
  }

  public void setTimeout(String timeout) throws DatabaseException {
    set("timeout", timeout);
  }

  public void setTimeout(long timeout) throws DatabaseException {
    set("timeout", Long.toString(timeout));
  }

  public String getUrl() throws DatabaseException {
    return get("url");
  }

  public void setUrl(String url) throws DatabaseException {
    set("url", url);
  }

  public String getUser() throws DatabaseException {
    return get("user");
  }

  public void setUser(String user) throws DatabaseException {
    set("user", user);
  }

  public JDBCService() throws ConfigurationException {
    this.config = new DatabaseConfigBean();
  }

  public JDBCService(DatabaseConfiguration config) {
    this.config = config;
  }

  /**
   * Loads the database settings from the named properties file.
   */
  public JDBCService(String config) throws ConfigurationException {
    Configuration cfg = new PropertiesConfiguration(config);
    this.config = DatabaseCommonsConfiguration.getDBSubConfig(cfg);
  }

  public JDBCService(String config, String prefix) throws ConfigurationException {
    Configuration cfg = new PropertiesConfiguration(config);
    // subset keeps only keys under the prefix and strips it, so with prefix db the key db.url is
    // read as url.
    cfg = cfg.subset(prefix);
    this.config = DatabaseCommonsConfiguration.getDBSubConfig(cfg);
  }

  public void delete(DeleteStatement delete) throws DatabaseException {
    try (PreparedStatement stmt = getConnection().prepareStatement(delete)) {
      stmt.executeUpdate();
    } catch (java.sql.SQLException ex) {
      ex.printStackTrace();
      throw new DatabaseException(ex);
    }
  }

  /**
   * A null list binds nothing; otherwise element i is bound to position i + 1, e.g. [5, "a"] sets
   * ?1 = 5 and ?2 = "a".
   */
  public int executeUpdate(String sql, List<Object> params) throws DatabaseException {
    try (PreparedStatement stmt = getConnection().prepareStatement(sql)) {
      if (params != null) {
        for (int i = 0; i < params.size(); ++i) {
          stmt.setObject(i + 1, params.get(i));
        }
      }
      return stmt.executeUpdate();
    } catch (java.sql.SQLException ex) {
      throw new DatabaseException(ex);
    }
  }

  /**
   * Binds params as executeUpdate does; the result has no tables, and takes over the statement.
   */
  public JDBCResult executeQuery(String sql, List<Object> params) throws DatabaseException {
    PreparedStatement stmt = getConnection().prepareStatement(sql);
    try {
      if (params != null) {
        for (int i = 0; i < params.size(); ++i) {
          stmt.setObject(i + 1, params.get(i));
        }
      }
      ResultSet resultSet = stmt.executeQuery();

      return new JDBCResult(this, new ArrayList<TableReference>(), resultSet, stmt);
    } catch (java.sql.SQLException ex) {
      close(stmt);
      throw new DatabaseException(ex);
    }
  }

  /**
   * The FROM list gives the tables used to map result columns, and the returned result takes over
   * the statement and closes it after the last row.
   */
  public JDBCResult find(SelectStatement query) throws DatabaseException {
    PreparedStatement stmt = getConnection().prepareStatement(query);
    try {
      ResultSet resultSet = stmt.executeQuery();

      return new JDBCResult(this, query.getFrom(), resultSet, stmt);
    } catch (java.sql.SQLException ex) {
      ex.printStackTrace();
      close(stmt);
      throw new DatabaseException(ex);
    }
  }

  public JDBCResult find(Table table, Term<Boolean> query) throws DatabaseException {
    // Builds a single-table SELECT; the filtering and ordering come from the rendered statement.
    SelectStatement stmt = startSelect();
    stmt.getFrom().add(table);
    stmt.setWhere(query);
    return find(stmt);
  }

  public JDBCResult find(Table table, Term<Boolean> query, Collection<SortColumn> orderBy) throws DatabaseException {
    SelectStatement stmt = startSelect();
    stmt.getFrom().add(table);
    stmt.setWhere(query);
    stmt.getOrderBy().addAll(orderBy);
    return find(stmt);
  }

  public JDBCResult findById(final Table table,
                             final Column idColumn,
                             final Parameter id)
  throws DatabaseException {
    SelectStatement stmt = startSelect();
    stmt.getFrom().add(table);
    // Selects the rows whose idColumn matches the id parameter.
    stmt.setWhere(new BooleanBinaryTerm(0, idColumn, id));
    return find(stmt);
  }

  public Column getColumn(String table, String column) throws DatabaseException {
    return getColumn(getTable(table), column);
  }

  public Column getColumn(Table table, String column) throws DatabaseException {
    return table.getColumn(column);
  }

  public JDBCResult getDistinctValues(Column column) throws DatabaseException {
    // The SQL is built from the toString forms of the column and its table, and the result is
    // bound to that table.
    String sql = "SELECT DISTINCT " + column.toString() + " FROM " + column.getTable().toString();

    PreparedStatement stmt = getConnection().prepareStatement(sql);
    try {
      ResultSet resultSet = stmt.executeQuery();

      return new JDBCResult(this, column.getTable(), resultSet, stmt);
    } catch (java.sql.SQLException ex) {
      close(stmt);
      throw new DatabaseException(ex);
    }
  }

  public Table getTable(String table) throws DatabaseException {
    // Each call reads the table's metadata again and builds a new JDBCTable.
    return new JDBCTable(getConnection(), table);
  }

  /**
   * Does nothing when no connection has been created yet.
   */
  public synchronized void reset() {
    if (connection != null) {
      connection.reset();
    }
  }

  public UpdateSet prepareForUpdate(DatabaseResultItem item)
  throws DatabaseException {
    // Only items that are already UpdateSets pass, such as JDBCResultItem; the same object is
    // returned, cast, not copied.
    if (!(item instanceof UpdateSet)) {
      throw new DatabaseException("This DatabaseResultItems is not updateable.");
    }

    return (UpdateSet) item;
  }

  public DeleteStatement startDelete(Table table) throws DatabaseException {
    return new DeleteStatementBean(table);
  }

  public SelectStatement startSelect() throws DatabaseException {
    return new SelectStatementBean();
  }

  public SelectStatement startSelect(Table table) throws DatabaseException {
    return new SelectStatementBean(table);
  }

  public UpdateSet startUpdate(Table table) throws DatabaseException {
    return new UpdateSetBean(table);
  }

  public void insert(UpdateSet o) throws DatabaseException {
    write(o, true);
  }

  public void update(UpdateSet o) throws DatabaseException {
    write(o, false);
  }

  public void update(UpdateStatement update) throws DatabaseException {
    try (PreparedStatement stmt = getConnection().prepareStatement(update)) {
      stmt.executeUpdate();
    } catch (java.sql.SQLException ex) {
      ex.printStackTrace();
      throw new DatabaseException(ex);
    }
  }

  /**
   * Inserts or updates depending on whether a row with the set's primary key value exists. It
   * needs the table to report a primary key column, which JDBCTable does only for a single-column
   * key.
   */
  public void write(UpdateSet o) throws DatabaseException {
    String table = o.getTable().getTableName();
    String pk = o.getTable().getPrimaryKey().getColumnName();

    String sql = "SELECT * FROM " + table + " WHERE " + pk + "=?";
    try (PreparedStatement stmt = prepareUpdateStatement(sql)) {
      stmt.setObject(1, o.get(pk));

      ResultSet rs = stmt.executeQuery();
      boolean insert = !rs.next();
      if (insert) {
        // The cursor moves to the insert row only after next found no match, so updateResultSet
        // fills a new row instead of the current one.
        rs.moveToInsertRow();
      }

      updateResultSet(rs, o, insert);

      rs.close();
    } catch (java.sql.SQLException ex) {
      throw new DatabaseException(ex);
    }
  }

  /**
   * With insert true the existing-row check is skipped and a new row is always written. With
   * insert false a missing row raises a DatabaseException instead of inserting.
   */
  public void write(UpdateSet o, boolean insert) throws DatabaseException {
    Table table = o.getTable();
    String tableName = table.getTableName();
    String pk = table.getPrimaryKey().getColumnName();

    String sql = "SELECT * FROM " + tableName + " WHERE " + pk + "=?";
    try (PreparedStatement stmt = prepareUpdateStatement(sql)) {
      stmt.setObject(1, o.get(pk));

      ResultSet rs = stmt.executeQuery();

      if (insert) {
        rs.moveToInsertRow();
      } else if (!rs.next()) {
        throw new DatabaseException("UPDATE ERROR: '" + tableName + "' with " + pk + " '" + o.get(pk) + "' doesn't exist! Use insert(...)");
      }

      updateResultSet(rs, o, insert);

      rs.close();
    } catch (java.sql.SQLException ex) {
      throw new DatabaseException(ex);
    }
  }

  /**
   * Each writable, non-auto-increment column is set from the UpdateSet by column name, and a
   * column the set doesn't hold becomes NULL. Example: columns id (auto), name, age with set
   * {name: "a"} write name = "a" and age = NULL, and leave id to the database.
   */
  public void updateResultSet(ResultSet rs, UpdateSet o, boolean insert)
    throws DatabaseException
  {
    try {
      ResultSetMetaData rsm = rs.getMetaData();
      int cols = rsm.getColumnCount();
      for (int i = 1; i <= cols; ++i) {
        final String columnName = rsm.getColumnName(i);
        if (!rsm.isAutoIncrement(i)) {
          Object value = o.get(columnName);
          if (rsm.isWritable(i)) {
            if (value == null) {
              rs.updateNull(columnName);
            } else {
              rs.updateObject(columnName, value);
            }
          }
        }
      }
      // The insert flag must match how the cursor was placed: the insert row needs insertRow, the
      // current row needs updateRow.
      if (insert) {
        rs.insertRow();
      } else {
        rs.updateRow();
      }
    } catch (java.sql.SQLException ex) {
      throw new DatabaseException(ex);
    }
  }

  /**
   * Closes the statement of a query that failed.
   */
  private static void close(PreparedStatement stmt) {
    try {
      stmt.close();
    } catch (java.sql.SQLException ex) {
      ex.printStackTrace();
    }
  }

  public DatabaseMetaData getMetaData() throws DatabaseException {
      return getConnection().getMetaData();
    }

  public PreparedStatement prepareStatement(String query) throws DatabaseException {
    return getConnection().prepareStatement(query);
  }

  public PreparedStatement prepareUpdateStatement(String query) throws DatabaseException {
    return getConnection().prepareUpdateStatement(query);
  }
}
