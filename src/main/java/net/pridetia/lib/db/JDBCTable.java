/*
 * Describes a database table from JDBC metadata: its columns, and its primary key column when the
 * key has exactly one column. All metadata is read in the constructor, so each instance is a
 * snapshot taken when it is built.
 */
package net.pridetia.lib.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.pridetia.lib.sql.AbstractTable;
import net.pridetia.lib.sql.Column;
import net.pridetia.lib.sql.ColumnBean;
import net.pridetia.lib.sql.Table;

public class JDBCTable extends AbstractTable implements Table {
  public JDBCTable(JDBCConnection con, String tableName) throws DatabaseException {
    super(tableName);
    setColumnMap(initColumns(con));
    Column pk = null;

    // Only a single-column primary key is used; composite keys leave it unset
    for (Column ci : getColumns()) {
      if (!ci.isPrimaryKey()) {
        continue;
      }

      // With key columns a and b, the first one met is kept, then the second clears it and the
      // loop stops; which one comes first depends on the column map's order.
      if (pk != null) {
        pk = null;
        break;
      }

      pk = ci;
    }

    setPrimaryKey(pk);
  }

  /**
   * Primary keys are read first so each ColumnBean can be flagged as it is created. A null catalog
   * and schema don't narrow the search, and getColumns takes the name as a pattern, so _ or % in
   * it can match other tables. Columns are keyed by COLUMN_NAME as the driver reports it.
   */
  private Map<String, Column> initColumns(JDBCConnection con) throws DatabaseException {
    Map<String, Column> result = new HashMap<String, Column>();

    try {
      Set<String> pkSet = new HashSet<String>();

      // Collect the primary key columns of this table
      ResultSet rs = con.getMetaData().getPrimaryKeys(null, null, getTableName());
      while (rs.next()) {
        pkSet.add(rs.getString("COLUMN_NAME"));
      }

      rs.close();
      rs = con.getMetaData().getColumns(null, null, getTableName(), null);

      while (rs.next()) {
        final String columnName = rs.getString("COLUMN_NAME");
        final boolean isPrimaryKey = pkSet.contains(columnName);
        result.put(columnName, new ColumnBean(this, columnName, isPrimaryKey));
      }

      rs.close();
      return result;
    } catch (java.sql.SQLException ex) {
      throw new DatabaseException(ex);
    }
  }
}
