/*
 * Holds one row of a JDBCResult as a map from column name to value, bound to the result's table,
 * and serves as an UpdateSet so the row can be written back.
 */
package net.pridetia.lib.db;

import java.util.HashMap;

import net.pridetia.lib.sql.Table;
import net.pridetia.lib.sql.UpdateSet;

public class JDBCResultItem
  extends HashMap<String, Object>
  implements DatabaseResultItem, UpdateSet
{
  private final JDBCResult parent;

  public JDBCResult getParent() {
    return parent;
  }

  private final Table table;

  public Table getTable() {
    return table;
  }

  public JDBCResultItem(JDBCResult parent) throws DatabaseException {
    this.parent = parent;
    // Throws when the parent result has no single table.
    this.table = parent.getTable();
  }

  public JDBCResultItem(JDBCResult parent, String className)
    throws DatabaseException
  {
    this.parent = parent;
    this.table = parent.getTable();
  }
}
