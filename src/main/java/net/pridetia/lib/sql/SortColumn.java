package net.pridetia.lib.sql;

import java.util.List;

import net.pridetia.lib.render.RenderException;
import net.pridetia.lib.term.Term;

/**
 * A column of an ORDER BY and its direction; renders as "column ASC" or "column DESC".
 */
public class SortColumn implements Term<Object> {
  private final Column column;

  private final boolean ascending;

  public SortColumn(Column column, boolean ascending) {
    this.column = column;
    this.ascending = ascending;
  }

  public String render(List<Object> params) throws RenderException {
    return column.render(params) + (ascending ? " ASC" : " DESC");
  }
}
