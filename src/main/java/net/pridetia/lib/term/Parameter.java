package net.pridetia.lib.term;

import java.util.List;

/**
 * A value bound to the statement as a ? parameter, never written into the SQL text.
 */
public class Parameter implements Term<Object> {
  private final Object value;

  public Parameter(Object value) {
    this.value = value;
  }

  public String render(List<Object> params) {
    params.add(value);
    return "?";
  }
}
