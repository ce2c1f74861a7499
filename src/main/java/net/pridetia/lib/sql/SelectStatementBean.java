/*
 * Collects FROM entries, an optional where term and sort columns. Callers fill the two lists
 * through the getters, and renderStatement turns them into one SELECT. Parameters are gathered in
 * the same order as their ?s in the text.
 */
package net.pridetia.lib.sql;

import java.util.ArrayList;
import java.util.List;

import net.pridetia.lib.render.RenderException;
import net.pridetia.lib.term.Term;

/**
 * Renders SELECT * FROM a, b [WHERE ...] [ORDER BY ...].
 */
public class SelectStatementBean implements SelectStatement {
  /**
   * Callers add to this list directly, and each entry's toString() is the SQL written for it,
   * joined by commas.
   */
  private final List<TableReference> from = new ArrayList<TableReference>();

  private final List<SortColumn> orderBy = new ArrayList<SortColumn>();

  private Term<Boolean> where = null;

  public SelectStatementBean() {
  }

  public SelectStatementBean(Table table) {
    from.add(table);
  }

  public List<TableReference> getFrom() {
    return from;
  }

  public void setWhere(Term<Boolean> where) {
    this.where = where;
  }

  public List<SortColumn> getOrderBy() {
    return orderBy;
  }

  public PrepareableStatement renderStatement() throws RenderException {
    List<Object> params = new ArrayList<Object>();
    StringBuilder sql = new StringBuilder("SELECT * FROM ");

    String separator = "";
    for (TableReference table : from) {
      sql.append(separator).append(table);
      separator = ", ";
    }

    // The where clause goes before ORDER BY so that its parameters come ahead of any the sort
    // columns add, matching the order of the ?s.
    sql.append(Where.render(where, params));

    // The first sort column gets the ORDER BY prefix and later ones a comma, so an empty list adds
    // nothing.
    separator = " ORDER BY ";
    for (SortColumn column : orderBy) {
      sql.append(separator).append(column.render(params));
      separator = ", ";
    }

    return new PrepareableStatement(sql.toString(), params);
  }
}
