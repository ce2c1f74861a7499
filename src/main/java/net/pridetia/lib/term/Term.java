package net.pridetia.lib.term;

import java.util.List;

import net.pridetia.lib.render.RenderException;

/**
 * A part of an SQL statement whose value is of type T.
 */
public interface Term<T> {
  /**
   * Returns the SQL text of this term, with a ? for each bound value, and appends those values to
   * params in the order of their ?s.
   */
  String render(List<Object> params) throws RenderException;
}
