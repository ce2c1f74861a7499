/*
 * Holds a table's name, its column map and its single primary key for subclasses, which fill the
 * map and the key through the protected setters. The one name serves as table name, as driver
 * reference and as toString(), so the table renders as just its name in a FROM list.
 */
package net.pridetia.lib.sql;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A table whose columns and primary key are given by the subclass.
 */
public abstract class AbstractTable implements Table {
  private final String tableName;

  /**
   * Null until setColumnMap is called, so getColumn and getColumns need the subclass to have set
   * it first.
   */
  private Map<String, Column> columnMap = null;

  private Column primaryKey = null;

  public AbstractTable(String tableName) {
    this.tableName = tableName;
  }

  public String getTableName() {
    return tableName;
  }

  public String getTableRef() {
    return tableName;
  }

  public Collection<Table> getTables() {
    return Collections.<Table>singletonList(this);
  }

  public Column getColumn(String columnName) {
    return columnMap.get(columnName);
  }

  public Collection<Column> getColumns() {
    return columnMap.values();
  }

  /**
   * Keyed by column name.
   */
  protected void setColumnMap(Map<String, Column> columnMap) {
    this.columnMap = columnMap;
  }

  public Column getPrimaryKey() {
    return primaryKey;
  }

  protected void setPrimaryKey(Column primaryKey) {
    this.primaryKey = primaryKey;
  }

  public String toString() {
    return tableName;
  }
}
