package net.pridetia.lib.db.dbcp;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import net.pridetia.lib.db.DatabaseCommonsConfiguration;
import net.pridetia.lib.db.DatabaseConfigBean;
import net.pridetia.lib.db.DatabaseConfiguration;
import net.pridetia.lib.db.DatabaseException;
import net.pridetia.lib.db.DatabaseResultItem;
import net.pridetia.lib.db.DatabaseService;
import net.pridetia.lib.sql.Column;
import net.pridetia.lib.sql.DeleteStatement;
import net.pridetia.lib.sql.DeleteStatementBean;
import net.pridetia.lib.sql.SelectStatement;
import net.pridetia.lib.sql.SelectStatementBean;
import net.pridetia.lib.sql.SortColumn;
import net.pridetia.lib.sql.Table;
import net.pridetia.lib.sql.UpdateSet;
import net.pridetia.lib.sql.UpdateSetBean;
import net.pridetia.lib.sql.UpdateStatement;
import net.pridetia.lib.term.BooleanBinaryTerm;
import net.pridetia.lib.term.Parameter;
import net.pridetia.lib.term.Term;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Provide access to all Database functionality using the Apache
 * Commons DBCP Database API.
 */
public class DBCPService implements DatabaseService {

  /**
   * Created lazily by getConnection() and kept for the life of the service; reset() only resets
   * it, it is never replaced or set back to null.
   */
  private DBCPConnection connection = null;
  
  /** Configuration Object */
  private final DatabaseConfiguration config;

  /**
   * Return the DBCPConnection, creating it on first use.
   */
  protected synchronized DBCPConnection getConnection() {
    if ( connection == null ) {
      connection = new DBCPConnection(this);
    }
    return connection;
  }

  /**
   * Get configuration object
   */
  protected DatabaseConfiguration getConfig() {
    return this.config;
  }

  public String get(String key) throws DatabaseException {
    return getConfig().get(key);
  }

  public void set(String key,String value) throws DatabaseException {
    getConfig().set(key,value);
    // Every key change resets the connection, so the new driver, url, user or timeout takes effect
    // on the next use rather than on a connection already open.
    reset();
  }

  /**
   * Get driver name
   */
  public String getDriver() throws DatabaseException {
    return get("driver");
  }

  /**
   * Set driver name
   */
  public void setDriver(String driver) throws DatabaseException {
    set("driver",driver);
  }

  /**
   * Get engine name
   */
  public String getEngine() throws DatabaseException {
    return get("engine");
  }

  /**
   * Set engine name
   */
  public void setEngine(String engine) throws DatabaseException {
    set("engine",engine);
  }

  /**
   * get password
   */
  public String getPassword() throws DatabaseException {
    return get("password");
  }

  /**
   * set password
   */
  public void setPassword(String password) throws DatabaseException {
    set("password",password);
  }

  /**
   * get table prefix
   */
  public String getPrefix() throws DatabaseException {
    return get("prefix");
  }

  /**
   * set table prefix
   */
  public void setPrefix(String tablePrefix) throws DatabaseException {
    set("prefix",tablePrefix);
  }

  /**
   * get the test sql string
   */
  public String getTestsql() throws DatabaseException {
    return get("testsql");
  }

  /**
   * set the test sql string
   */
  public void setTestsql(String testSQL) throws DatabaseException {
    set("testsql",testSQL);
  }

  /**
   * get the timeout in milliseconds
   */
  public long getTimeout() {
    // DEFAULT_TIMEOUT (3,600,000 ms) is returned when the key is missing or not a whole number.
    long result = DEFAULT_TIMEOUT;
    try {
      // Any failure here, including a null or non-numeric value such as "30s", is swallowed and
      // the default kept, so this method never throws.
      result = Long.parseLong(get("timeout"));
    } catch ( Exception ex ) {}
    return result;
  }

  /**
   * set the timeout string
   */
  public void setTimeout(String timeout) throws DatabaseException {
    set("timeout",timeout);
  }

  /**
   * set the timeout
   */
  public void setTimeout(long timeout) throws DatabaseException {
    set("timeout",Long.toString(timeout));
  }

  /**
   * get url
   */
  public String getUrl() throws DatabaseException {
    return get("url");
  }

  /**
   * set the url
   */
  public void setUrl(String url) throws DatabaseException {
    set("url",url);
  }

  /**
   * get user
   */
  public String getUser() throws DatabaseException {
    return get("user");
  }

  /**
   * set user
   */
  public void setUser(String user) throws DatabaseException {
    set("user",user);
  }

  /**
   * Create service setup using an empty configuration bean
   */
  public DBCPService() throws ConfigurationException {
    // The DBCPConnection is not built here; the constructors only store the configuration.
    this.config = new DatabaseConfigBean();
  }

  /**
   * Create service setup using a database configuration.
   */
  public DBCPService(DatabaseConfiguration config) {
    this.config = config;
  }

  /**
   * Create service setup using Commons Configuration
   */
  public DBCPService(String config) throws ConfigurationException {
    Configuration cfg = new PropertiesConfiguration(config);
    this.config = DatabaseCommonsConfiguration.getDBSubConfig(cfg);
  }

  /**
   * Create service setup using Commons Configuration
   */
  public DBCPService(String config,String prefix) throws ConfigurationException {
    Configuration cfg = new PropertiesConfiguration(config);
    // Keys are then read relative to the prefix, e.g. with prefix "app" the key "app.url" becomes
    // "url" before the database sub-configuration is taken.
    cfg = cfg.subset(prefix);
    this.config = DatabaseCommonsConfiguration.getDBSubConfig(cfg);
  }

  /**
   * Execute a delete statement
   */
  public void delete(DeleteStatement delete) throws DatabaseException {
    // Closing the pooled connection hands it back to the pool.
    try (PreparedStatement stmt = getConnection().prepareStatement(delete);
	 Connection con = stmt.getConnection()) {
      stmt.executeUpdate();
    } catch ( SQLException ex ) {
      ex.printStackTrace();
      throw new DatabaseException(ex);
    }
  }

  public DBCPResult executeQuery(String sql,List<Object> params) throws DatabaseException {
    PreparedStatement stmt = getConnection().prepareStatement(sql);
    try {
      if ( params != null ) {
	// JDBC parameter indexes start at 1, so list element i binds to placeholder i + 1; a null list
	// binds nothing.
	for ( int i = 0; i < params.size() ; i++ ) {
	  stmt.setObject(i + 1,params.get(i));
	}
      }
      ResultSet resultSet = stmt.executeQuery();    
      // The statement is handed to the result together with the result set, so it stays open while
      // the rows are read.
      return new DBCPResult(this,resultSet,stmt);
    } catch ( SQLException ex ) {
      release(stmt);
      throw new DatabaseException(ex);
    }
  }

  public int executeUpdate(String sql,List<Object> params) throws DatabaseException {
    try (PreparedStatement stmt = getConnection().prepareStatement(sql);
	 Connection con = stmt.getConnection()) {
      if ( params != null ) {
	for ( int i = 0; i < params.size() ; i++ ) {
	  stmt.setObject(i + 1,params.get(i));
	}
      }
      return stmt.executeUpdate();
    } catch ( SQLException ex ) {
      throw new DatabaseException(ex);
    }
  }

  /**
   * Execute a select statement
   */
  public DBCPResult find(SelectStatement query) throws DatabaseException {
    PreparedStatement stmt = getConnection().prepareStatement(query);
    try {
      ResultSet resultSet = stmt.executeQuery();
      // The FROM tables of the query go with the result, unlike executeQuery which passes none.
      return new DBCPResult(this,query.getFrom(),resultSet,stmt);
    } catch ( SQLException ex ) {
      ex.printStackTrace();
      release(stmt);
      throw new DatabaseException(ex);
    }
  }

  /**
   * Retrieve the rows of a table matching the query
   */
  public DBCPResult find(Table table,Term<Boolean> query) throws DatabaseException {
    SelectStatement stmt = startSelect();
    stmt.getFrom().add(table);
    stmt.setWhere(query);
    return find(stmt);
  }

  /**
   * Retrieve the rows of a table matching the query, in the given order
   */
  public DBCPResult find(Table table,Term<Boolean> query,Collection<SortColumn> orderBy) throws DatabaseException {
    SelectStatement stmt = startSelect();
    stmt.getFrom().add(table);
    stmt.setWhere(query);
    // Sort columns are appended after any order the fresh statement already has, in the
    // collection's iteration order.
    stmt.getOrderBy().addAll(orderBy);
    return find(stmt);
  }

  /**
   * Retrieve object for a given id
   */
  public DBCPResult findById(Table table,Column idColumn,Parameter id) throws DatabaseException {
    SelectStatement stmt = startSelect();
    stmt.getFrom().add(table);
    // operator 0: idColumn compared to id
    stmt.setWhere(new BooleanBinaryTerm(0,idColumn,id));
    return find(stmt);
  }

  /**
   * get a table column
   */
  public Column getColumn(String table,String column) throws DatabaseException {
    return getColumn(getTable(table),column);
  }

  /**
   * get a table column
   */
  public Column getColumn(Table table,String column) throws DatabaseException {
    return table.getColumn(column);
  }

  /**
   * Retrieve the distinct values of a column
   */
  public DBCPResult getDistinctValues(Column column) throws DatabaseException {
    // Column and table text is joined into the SQL unquoted and unbound, so both must already be
    // valid identifiers.
    String sql = "SELECT DISTINCT " + column.toString() + " FROM " + column.getTable().toString();
    PreparedStatement stmt = getConnection().prepareStatement(sql);
    try {
      ResultSet resultSet = stmt.executeQuery();
      return new DBCPResult(this,column.getTable(),resultSet,stmt);
    } catch ( SQLException ex ) {
      release(stmt);
      throw new DatabaseException(ex);
    }
  }
  
  public Table getTable(String table) throws DatabaseException {
    // Each call builds a new DBCPTable, which reads the column and primary key meta data from the
    // database again.
    return new DBCPTable(getConnection(),table);
  }

  /**
   * Reset database connection
   */
  public synchronized void reset() {
    if ( connection != null ) {
      connection.reset();
    }
  }

  /**
   * Return the result item as an update set, if it is updateable.
   */
  public UpdateSet prepareForUpdate(DatabaseResultItem item) throws DatabaseException {
    // Only items that already implement UpdateSet can be updated; nothing is copied or converted.
    if ( !( item instanceof UpdateSet) ) {
      throw new DatabaseException("This DatabaseResultItems is not updateable.");
    }
    return (UpdateSet)item;
  }

  /**
   * Create a delete statement
   * 
   * @param table Table to delete from.
   */
  public DeleteStatement startDelete(Table table) throws DatabaseException {
    return new DeleteStatementBean(table);
  }
  
  public SelectStatement startSelect() throws DatabaseException {
    return new SelectStatementBean();
  }

  public SelectStatement startSelect(Table table) throws DatabaseException {
    return new SelectStatementBean(table);
  }

  /**
   * Create an update set for insert/write
   * @param table Table to use for update set.
   */
  public UpdateSet startUpdate(Table table) throws DatabaseException {
    return new UpdateSetBean(table);
  }

  /**
   * Insert a row into the database
   */
  public void insert(UpdateSet updateSet) throws DatabaseException {
    write(updateSet,true);
  }

  /**
   * Update a row in the database
   */
  public void update(UpdateSet updateSet) throws DatabaseException {
    write(updateSet,false);
  }

  /**
   * Update a row in the database
   */
  public void update(UpdateStatement update) throws DatabaseException {
    try (PreparedStatement stmt = getConnection().prepareStatement(update);
	 Connection con = stmt.getConnection()) {
      stmt.executeUpdate();
    } catch ( SQLException ex ) {
      ex.printStackTrace();
      throw new DatabaseException(ex);
    }
  }

  /**
   * Updates or Inserts the given row into the database.  If a row
   * exists with the same primary key, then an update will be done.
   * Otherwise, a row will be inserted.
   */
  public void write(UpdateSet updateSet) throws DatabaseException {
    String table = updateSet.getTable().getTableName();
    String pk = updateSet.getTable().getPrimaryKey().getColumnName();
    // The primary key value is bound as a parameter, while the table and key names are joined
    // into the SQL directly.
    String sql = "SELECT * FROM " + table + " WHERE " + pk + "=?";
    // An updatable statement is needed because the row is changed through the result set rather
    // than by a separate UPDATE or INSERT.
    try (PreparedStatement stmt = prepareUpdateStatement(sql);
	 Connection con = stmt.getConnection()) {
      stmt.setObject(1, updateSet.get(pk));

      ResultSet rs = stmt.executeQuery();
      // No matching row means insert; a row found with the same key is updated in place.
      boolean insert = ! rs.next();
      if (insert) {
	// The cursor must be on the insert row before updateResultSet sets column values and calls
	// insertRow.
	rs.moveToInsertRow();
      }
      
      updateResultSet(rs,updateSet,insert);

      rs.close();
    } catch(SQLException e) {
      throw new DatabaseException(e);
    }
  }

  /**
   * Writes the given update set to the database.
   *
   * @param insert Specifies whether an insert or update should be
   * done
   */
  public void write(UpdateSet updateSet, boolean insert) 
    throws DatabaseException 
  {
    Table table = updateSet.getTable();
    String tableName = table.getTableName();
    String pk = table.getPrimaryKey().getColumnName();
    String sql = "SELECT * FROM " + tableName + " WHERE " + pk + "=?";
    try (PreparedStatement stmt = prepareUpdateStatement(sql);
	 Connection con = stmt.getConnection()) {
      stmt.setObject(1, updateSet.get(pk));
      
      ResultSet rs = stmt.executeQuery();
      // With insert true no lookup is made, so inserting a key that already exists is left to the
      // database to reject.
      if (insert) {
	rs.moveToInsertRow();
      } else {
	// An update requires the row to exist; next() also places the cursor on it for updateRow.
	if (! rs.next()) {
	  throw(new DatabaseException("UPDATE ERROR: '" + tableName + "' "
				      + "with " + pk + " '" 
				      + updateSet.get(pk) + "' " 
				      + "doesn't exist! Use insert(...)"));
	}
      }

      updateResultSet(rs, updateSet, insert);
      
      rs.close();
    } catch(SQLException e) {
      throw new DatabaseException(e);
    }
  }

  /**
   * Updates the fields of an open result set to match the fields in
   * the given update set.
   */
  public void updateResultSet(ResultSet rs, UpdateSet updateSet, 
			       boolean insert) 
    throws DatabaseException
  {
    try {
      ResultSetMetaData rsm = rs.getMetaData();
      int cols = rsm.getColumnCount();
      
      for(int i=1; i<=cols; i++) {
	String columnName = rsm.getColumnName(i);
	// Auto-increment columns are skipped so the database assigns their value on insert.
	if (! rsm.isAutoIncrement(i)) {
	  Object value = updateSet.get(columnName);
	  // Columns the driver reports as not writable are left unchanged even when the update set
	  // holds a value for them.
	  if (rsm.isWritable(i)) {
	    // A column missing from the update set also reads as null here, so it is written as SQL
	    // NULL, not left alone.
	    if (value == null) {
	      rs.updateNull(columnName);
	    } else {
	      rs.updateObject(columnName, value);
	    }
	  }
	}
      }
      // This must run after all columns are set; the same insert flag chooses insertRow or
      // updateRow.
      if (insert) {
	rs.insertRow();
      } else {
	rs.updateRow();
      }
    } catch(SQLException e) {
      throw new DatabaseException(e);
    }
  }

  /**
   * Hands the pooled connection of a statement whose query failed back to the pool, which closes
   * the statement.
   */
  private static void release(PreparedStatement stmt) {
    try {
      stmt.getConnection().close();
    } catch ( SQLException ex ) {
      ex.printStackTrace();
    }
  }

  /**
   * Get database meta data. Its pooled connection goes back to the pool when the caller closes
   * it (getConnection().close()), as does that of a statement from prepareStatement or
   * prepareUpdateStatement.
   *
   * @return DatabaseMetaData
   */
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
