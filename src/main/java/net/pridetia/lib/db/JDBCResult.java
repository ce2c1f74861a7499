/*
 * Turns a JDBC ResultSet into a single-pass iterator of row maps tied to the tables of the query.
 * The constructors index the given tables by reference, then init maps each result column to a
 * Column of the table whose name the driver reports for it, and reads the first row ahead. next
 * copies the current row into a JDBCResultItem and advances, so hasNext tells whether a row is
 * waiting. The ResultSet and its statement are closed only when the rows run out.
 */
package net.pridetia.lib.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import net.pridetia.lib.sql.Column;
import net.pridetia.lib.sql.ColumnBean;
import net.pridetia.lib.sql.Table;
import net.pridetia.lib.sql.TableReference;

public class JDBCResult implements DatabaseResult {
  private Table mainTable = null;

  public Table getMainTable() {
    return mainTable;
  }

  public void setMainTable(Table mainTable) {
    this.mainTable = mainTable;
  }

  /**
   * Keyed by Table.getTableRef(), which init matches against the table name the driver reports for
   * each column.
   */
  private final Map<String,Table> tables;

  public Collection<Table> getTables() {
    return tables.values();
  }

  private ResultSet resultSet = null;

  private java.sql.Statement stmt = null;

  private List<Column> columns = null;

  public List<Column> getColumns() throws DatabaseException {
    return columns;
  }

  private boolean hasNext = false;

  public JDBCResult(DatabaseService db,
                    Table table,
                    ResultSet resultSet,
                    java.sql.Statement stmt)
    throws DatabaseException
  {
    this.tables = new HashMap<String, Table>(1);
    this.tables.put(table.getTableRef(), table);
    this.resultSet = resultSet;
    this.stmt = stmt;
    this.columns = new ArrayList<Column>();
    init();
  }

  public JDBCResult(DatabaseService db,
                    Collection<TableReference> tables,
                    ResultSet resultSet,
                    java.sql.Statement stmt)
    throws DatabaseException
  {
    this.tables = new HashMap<String, Table>();
    // Each TableReference may hold several tables and all of them are indexed; a table whose
    // reference is already present replaces the earlier entry.
    for (TableReference tref : tables) {
      for (Table t : tref.getTables()) {
        this.tables.put(t.getTableRef(), t);
      }
    }
    this.resultSet = resultSet;
    this.stmt = stmt;

    this.columns = new ArrayList<Column>();
    init();
  }

  /**
   * The main table wins when set; otherwise the result must hold exactly one table, so two tables
   * with no main table throw here. A JDBCResultItem calls this when it is written back.
   */
  public Table getTable() throws DatabaseException {
    Table result = getMainTable();

    if (result == null) {
      if (getTables().size() != 1) {
        throw new DatabaseException("Result has " + getTables().size() + " tables (must have 1 table to use getTable())");
      }
      result = getTables().iterator().next();
    }

    return result;
  }

  public Table getTableByReference(String reference)
    throws DatabaseException
  {
    return tables.get(reference);
  }

  public boolean hasNext() {
    return hasNext;
  }

  /**
   * Runs inside the constructors, before setMainTable can be called, so columns of tables not in
   * the map get a ColumnBean with a null table. JDBC column indexes start at 1. Reading the first
   * row here makes hasNext valid before next, and an empty result is closed at once.
   */
  private void init() throws DatabaseException {
    try {
      ResultSetMetaData rsmd = resultSet.getMetaData();
      int cols = rsmd.getColumnCount();
      for (int i = 1; i <= cols; ++i) {
        String tableRef = rsmd.getTableName(i);
        String columnRef = rsmd.getColumnName(i);
        Table table = getTableByReference(tableRef);
        if (table == null) {
          columns.add(new ColumnBean(getMainTable(), columnRef, false));
        } else {
          columns.add(table.getColumn(columnRef));
        }
      }
    } catch (java.sql.SQLException ex) {
      ex.printStackTrace();
      throw new DatabaseException(ex);
    }

    internalNext();
  }

  /**
   * On the last row closes the ResultSet and then the statement, nulling both so later calls do
   * nothing and hasNext stays false. SQLException is wrapped unchecked because Iterator methods
   * cannot throw checked exceptions.
   */
  private void internalNext() {
     if (resultSet != null) {
      try {
        hasNext = resultSet.next();
        if (! hasNext) {
          resultSet.close();
          resultSet = null;
        }
        if (resultSet == null && this.stmt != null) {
          this.stmt.close();
          this.stmt = null;
        }
      } catch (java.sql.SQLException ex) {
        throw new IllegalStateException(ex);
      }
    }
  }

  /**
   * Returns this object, so the rows can be walked only once; a second loop sees only what the
   * first left.
   */
  public Iterator<DatabaseResultItem> iterator() {
    return this;
  }

  public JDBCResultItem next() {
    if (! hasNext) {
      throw new NoSuchElementException();
    }

    try {
      JDBCResultItem result = new JDBCResultItem(this);

      ResultSetMetaData rsmd = resultSet.getMetaData();
      int cols = rsmd.getColumnCount();
      for (int i = 1; i <= cols; ++i) {
        // Values are keyed by column name only; when two columns share a name, the value of the
        // later column is kept.
        result.put(rsmd.getColumnName(i), resultSet.getObject(i));
      }

      // Advancing must come after the copy, because this call may close the ResultSet.
      internalNext();

      return result;
    } catch (DatabaseException ex) {
      throw new IllegalStateException(ex);
    } catch (java.sql.SQLException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
