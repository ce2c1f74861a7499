/*
 * Wraps a JDBC ResultSet and its Statement as an iterator of DBCPResultItem rows and records which
 * Table each column came from. Construction reads the column meta data, matches each column to a
 * known table by the JDBC table name, and reads one row ahead, so hasNext reflects that prefetched
 * row. Each next copies the current row into a map keyed by column name and then advances; once
 * the rows run out, the result set, the statement's connection and the statement are closed.
 */
package net.pridetia.lib.db.dbcp;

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

import net.pridetia.lib.db.DatabaseException;
import net.pridetia.lib.db.DatabaseResult;
import net.pridetia.lib.db.DatabaseResultItem;
import net.pridetia.lib.db.DatabaseService;
import net.pridetia.lib.sql.Column;
import net.pridetia.lib.sql.ColumnBean;
import net.pridetia.lib.sql.Table;
import net.pridetia.lib.sql.TableReference;

public class DBCPResult implements DatabaseResult {
    /**
     * Set only through setMainTable; when set, it takes precedence over the single-table rule in
     * getTable.
     */
    private Table mainTable = null;

    public Table getMainTable() {
        return mainTable;
    }

    public void setMainTable(Table mainTable) {
        this.mainTable = mainTable;
    }

    /**
     * Keyed by Table.getTableRef(), the string init compares with ResultSetMetaData.getTableName;
     * when two tables share a reference, the one put later wins.
     */
    private final Map<String, Table> tables;

    public Collection<Table> getTables() {
        return tables.values();
    }

    /**
     * Both become null once the rows are exhausted and closed.
     */
    private ResultSet resultSet;
    private Statement stmt;

    private List<Column> columns;

    public List<Column> getColumns() throws DatabaseException {
        return columns;
    }

    /**
     * True while resultSet sits on a row that next has not yet returned.
     */
    private boolean hasNext = false;

    /**
     * No known tables, so every column becomes a ColumnBean.
     */
    public DBCPResult(DatabaseService db, ResultSet resultSet, Statement stmt) throws DatabaseException {
        this.tables = new HashMap<String, Table>(0);
        this.resultSet = resultSet;
        this.stmt = stmt;
        this.columns = new ArrayList<Column>();
        init();
    }

    /**
     * One known table; columns whose JDBC table name equals its reference are taken from
     * Table.getColumn.
     */
    public DBCPResult(DatabaseService db, Table table, ResultSet resultSet, Statement stmt) throws DatabaseException {
        this.tables = new HashMap<String, Table>(1);
        this.tables.put(table.getTableRef(), table);
        this.resultSet = resultSet;
        this.stmt = stmt;
        this.columns = new ArrayList<Column>();
        init();
    }

    /**
     * Collects every Table of every TableReference under its own reference.
     */
    public DBCPResult(DatabaseService db, Collection<TableReference> tables, ResultSet resultSet, Statement stmt)
            throws DatabaseException {
        this.tables = new HashMap<String, Table>();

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
     * The main table wins. Otherwise exactly one table is required, and zero or two or more tables
     * throw. A DBCPResultItem calls this when it is written back.
     */
    public Table getTable() throws DatabaseException {
        Table result = getMainTable();

        if (result == null) {
            if (getTables().size() != 1)
                throw new DatabaseException("Result has " + getTables().size()
                        + " tables (must have 1 table to use getTable())");

            result = getTables().iterator().next();
        }

        return result;
    }

    public Table getTableByReference(String reference) throws DatabaseException {
        // Returns null for an unknown reference, including null, which HashMap accepts as a key.
        return tables.get(reference);
    }

    public boolean hasNext() {
        return hasNext;
    }

    private void init() throws DatabaseException {
        try {
            ResultSetMetaData rsmd = resultSet.getMetaData();
            // JDBC columns are numbered from 1, so columns keeps the result order with column 1 at
            // index 0.
            int cols = rsmd.getColumnCount();
            for (int i = 1; i <= cols; ++i) {
                String tableRef = rsmd.getTableName(i);
                String columnRef = rsmd.getColumnName(i);

                Table table = getTableByReference(tableRef);
                // Unknown table: a ColumnBean is made with getMainTable(), which no constructor
                // has set at this point, so it is null.
                if (table == null)
                    columns.add(new ColumnBean(getMainTable(), columnRef, false));
                else {
                    columns.add(table.getColumn(columnRef));
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex);
        }

        // Reads the first row ahead, so an empty result is already closed after construction and
        // hasNext is false from the start.
        internalNext();
    }

    /**
     * Advances the result set, closing it and its statement once exhausted.
     */
    private void internalNext() {
        // A null resultSet means the rows are done, and further calls do nothing.
        if (resultSet != null) {
            try {
                hasNext = resultSet.next();
                if (!hasNext) {
                    resultSet.close();
                    resultSet = null;
                }

                // The connection is fetched from the statement before the statement is closed,
                // because a closed JDBC statement can no longer return it.
                if (resultSet == null && stmt != null) {
                    // Closing the pooled connection hands it back to the pool.
                    stmt.getConnection().close();
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException ex) {
                // Iterator methods cannot throw checked exceptions, so SQL errors are rethrown
                // unchecked.
                throw new IllegalStateException(ex);
            }
        }
    }

    /**
     * Returns this object, so the rows can be walked only once.
     */
    public Iterator<DatabaseResultItem> iterator() {
        return this;
    }

    /**
     * Copies the current row before advancing, since internalNext may close the result set; values
     * are keyed by column name, so of two columns with the same name only the later value is kept.
     */
    public DBCPResultItem next() {
        if (!hasNext)
            throw new NoSuchElementException();

        try {
            DBCPResultItem result = new DBCPResultItem(this);

            ResultSetMetaData rsmd = resultSet.getMetaData();
            int cols = rsmd.getColumnCount();
            for (int i = 1; i <= cols; ++i) {
                result.put(rsmd.getColumnName(i), resultSet.getObject(i));
            }

            internalNext();

            return result;
        } catch (DatabaseException ex) {
            throw new IllegalStateException(ex);
        } catch (java.sql.SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Removal is refused; rows cannot be deleted through this iterator.
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
