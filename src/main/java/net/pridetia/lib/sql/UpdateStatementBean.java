package net.pridetia.lib.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pridetia.lib.render.RenderException;
import net.pridetia.lib.term.Term;

/**
 * Sets the columns it holds to their values in the rows that match its where term; renders
 * UPDATE t SET a = ?, b = ? [WHERE ...]. It is no UpdateSet, so update(...) of it runs the
 * statement.
 */
public class UpdateStatementBean extends HashMap<String, Object> implements UpdateStatement {
  private final Table table;

  private Term<Boolean> where = null;

  public UpdateStatementBean(Table table) {
    this.table = table;
  }

  /**
   * A null term updates every row.
   */
  public void setWhere(Term<Boolean> where) {
    this.where = where;
  }

  public PrepareableStatement renderStatement() throws RenderException {
    List<Object> params = new ArrayList<Object>();
    StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");

    String separator = "";
    for (Map.Entry<String, Object> entry : entrySet()) {
      sql.append(separator).append(entry.getKey()).append(" = ?");
      params.add(entry.getValue());
      separator = ", ";
    }

    sql.append(Where.render(where, params));
    return new PrepareableStatement(sql.toString(), params);
  }
}
