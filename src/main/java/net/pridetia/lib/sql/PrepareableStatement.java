package net.pridetia.lib.sql;

import java.util.List;

/**
 * A rendered statement: its SQL with a ? for each parameter, and the parameters in ? order.
 */
public class PrepareableStatement {
  private final String query;

  private final List<Object> params;

  public PrepareableStatement(String query, List<Object> params) {
    this.query = query;
    this.params = params;
  }

  public String getQuery() {
    return query;
  }

  public List<Object> getParams() {
    return params;
  }
}
