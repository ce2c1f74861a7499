package net.pridetia.lib.sql;

import java.util.Map;

/**
 * The values of one row, keyed by column name, and the table they belong to.
 */
public interface UpdateSet extends Map<String, Object> {
  Table getTable();
}
