package net.pridetia.lib.sql;

import java.util.Collection;

/**
 * A database table; its toString() is the table name.
 */
public interface Table extends TableReference {
  String getTableName();

  /**
   * The name the driver reports for this table in ResultSetMetaData.getTableName.
   */
  String getTableRef();

  Column getColumn(String columnName);

  Collection<Column> getColumns();

  /**
   * The single primary key column, or null when the table has none or a composite one.
   */
  Column getPrimaryKey();
}
