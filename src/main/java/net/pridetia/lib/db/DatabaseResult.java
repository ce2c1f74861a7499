/*
 * Walks the rows of a query as DatabaseResultItem maps, and exposes the columns and tables those
 * rows were read from.
 */
package net.pridetia.lib.db;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.pridetia.lib.sql.Column;
import net.pridetia.lib.sql.Table;

public interface DatabaseResult extends Iterator<DatabaseResultItem> {
    List<Column> getColumns() throws DatabaseException;

    Collection<Table> getTables() throws DatabaseException;
}
