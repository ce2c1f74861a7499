package net.pridetia.lib.sql;

import net.pridetia.lib.term.Term;

public interface DeleteStatement extends Statement {
  /**
   * A null term deletes every row.
   */
  void setWhere(Term<Boolean> where);
}
