package net.pridetia.lib.sql;

import java.util.List;

import net.pridetia.lib.render.RenderException;
import net.pridetia.lib.term.Term;

/**
 * Renders the WHERE clause of the statement beans.
 */
final class Where {
  private Where() {
  }

  /**
   * " WHERE ..." with the term's values added to params, or nothing when the term is null.
   */
  static String render(Term<Boolean> where, List<Object> params) throws RenderException {
    return where == null ? "" : " WHERE " + where.render(params);
  }
}
