/*
 * Holds one row of a JDBCResult as a map from column name to value, and serves as an UpdateSet
 * so the row can be written back.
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

  /**
   * The result's table, asked when the row is written back; throws when the result has no main
   * table and not exactly one table.
   */
  public Table getTable() throws DatabaseException {
    return parent.getTable();
  }

  public JDBCResultItem(JDBCResult parent) throws DatabaseException {
    this.parent = parent;
  }

  public JDBCResultItem(JDBCResult parent, String className)
    throws DatabaseException
  {
    this.parent = parent;
  }
}
