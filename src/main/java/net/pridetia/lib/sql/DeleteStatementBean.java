/*
 * Holds a table and an optional where term, and turns them into a DELETE together with its
 * parameters.
 */
package net.pridetia.lib.sql;

import java.util.ArrayList;
import java.util.List;

import net.pridetia.lib.render.RenderException;
import net.pridetia.lib.term.Term;

/**
 * Renders DELETE FROM t [WHERE ...].
 */
public class DeleteStatementBean implements DeleteStatement {
  private final Table table;

  private Term<Boolean> where = null;

  public DeleteStatementBean(Table table) {
    this.table = table;
  }

  public void setWhere(Term<Boolean> where) {
    this.where = where;
  }

  public PrepareableStatement renderStatement() throws RenderException {
    List<Object> params = new ArrayList<Object>();
    // For a where term on NAME this gives DELETE FROM PERSON WHERE (PERSON.NAME = ?), with Cid in
    // params.
    String sql = "DELETE FROM " + table + Where.render(where, params);
    return new PrepareableStatement(sql, params);
  }
}
