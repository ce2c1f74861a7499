package net.pridetia.lib.db.dbcp;

import java.util.HashMap;

import net.pridetia.lib.db.DatabaseException;
import net.pridetia.lib.db.DatabaseResultItem;
import net.pridetia.lib.sql.Table;
import net.pridetia.lib.sql.UpdateSet;

/**
 * One row copied out of a DBCPResult and keyed by column name. It is also usable wherever an
 * UpdateSet is expected.
 */
public class DBCPResultItem extends HashMap<String, Object> implements DatabaseResultItem, UpdateSet {
    private final DBCPResult parent;

    public DBCPResult getParent() {
        return parent;
    }

    /**
     * The parent's table, asked when the row is written back. Throws DatabaseException when the
     * parent has no main table and not exactly one table.
     */
    public Table getTable() throws DatabaseException {
        return parent.getTable();
    }

    /**
     * The DBCPResultItem class is a kind of specialized
     * implementation of HashMap that also provides (column reference)
     * -> (object value) mapping for objects returned in a result set
     * from a query.
     *
     * @param parent the result this row belongs to.  Its table is the
     *  table of this item.
     */
    public DBCPResultItem(DBCPResult parent) throws DatabaseException {
        this.parent = parent;
    }

    /**
     * Same as DBCPResultItem(DBCPResult); the class name is ignored.
     */
    public DBCPResultItem(DBCPResult parent, String className) throws DatabaseException {
        this.parent = parent;
    }
}
