package net.pridetia.lib.sql;

import net.pridetia.lib.term.Term;

/**
 * A column of a table; renders as TABLE.COLUMN, or as the bare name when it has no table.
 */
public interface Column extends Term<Object> {
  String getColumnName();

  Table getTable();

  boolean isPrimaryKey();
}
