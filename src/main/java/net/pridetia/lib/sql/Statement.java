package net.pridetia.lib.sql;

import net.pridetia.lib.render.RenderException;

/**
 * An SQL statement built from objects.
 */
public interface Statement {
  PrepareableStatement renderStatement() throws RenderException;
}
