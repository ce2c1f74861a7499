/*
 * An immutable column that renders itself as fixed SQL text and adds nothing to params.
 */
package net.pridetia.lib.sql;

import java.util.List;

public class ColumnBean implements Column {
  private final Table table;

  private final String columnName;

  private final boolean primaryKey;

  public ColumnBean(Table table, String columnName, boolean primaryKey) {
    this.table = table;
    this.columnName = columnName;
    this.primaryKey = primaryKey;
  }

  public String getColumnName() {
    return columnName;
  }

  public Table getTable() {
    return table;
  }

  public boolean isPrimaryKey() {
    return primaryKey;
  }

  public String render(List<Object> params) {
    return toString();
  }

  /**
   * With table PERSON and column NAME this gives PERSON.NAME; with a null table it gives NAME
   * alone.
   */
  public String toString() {
    return table == null ? columnName : table.getTableName() + "." + columnName;
  }
}
