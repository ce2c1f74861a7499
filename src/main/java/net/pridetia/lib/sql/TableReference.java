package net.pridetia.lib.sql;

import java.util.Collection;

/**
 * An entry of a FROM list; its toString() is the SQL it stands for.
 */
public interface TableReference {
  /**
   * The tables this entry stands for.
   */
  Collection<Table> getTables();
}
