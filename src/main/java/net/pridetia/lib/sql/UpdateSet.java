package net.pridetia.lib.sql;

import java.util.Map;

import net.pridetia.lib.db.DatabaseException;

/**
 * The values of one row, keyed by column name, and the table they belong to.
 */
public interface UpdateSet extends Map<String, Object> {
  /**
   * Throws when the row has no single table, as for a row of a query over no or several tables.
   */
  Table getTable() throws DatabaseException;
}
