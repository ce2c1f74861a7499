package net.pridetia.lib.sql;

import java.util.List;

import net.pridetia.lib.term.Term;

public interface SelectStatement extends Statement {
  List<TableReference> getFrom();

  /**
   * A null term selects every row.
   */
  void setWhere(Term<Boolean> where);

  List<SortColumn> getOrderBy();
}
