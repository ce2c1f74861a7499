/*
 * A plain hash map of one row's column values, tied to the table given at construction.
 */
package net.pridetia.lib.sql;

import java.util.HashMap;

public class UpdateSetBean extends HashMap<String, Object> implements UpdateSet {
  private final Table table;

  public UpdateSetBean(Table table) {
    this.table = table;
  }

  public Table getTable() {
    return table;
  }
}
