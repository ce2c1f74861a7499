/*
 * Extends the configuration keys with data access over Table, Column, Term and statement objects:
 * starting, running and finding select, delete and update statements, running raw query text with
 * a list of parameters, and returning rows as DatabaseResult.
 */
package net.pridetia.lib.db;

import java.util.Collection;
import java.util.List;

import net.pridetia.lib.sql.Column;
import net.pridetia.lib.sql.DeleteStatement;
import net.pridetia.lib.sql.SelectStatement;
import net.pridetia.lib.sql.SortColumn;
import net.pridetia.lib.sql.Table;
import net.pridetia.lib.sql.UpdateSet;
import net.pridetia.lib.sql.UpdateStatement;
import net.pridetia.lib.term.Parameter;
import net.pridetia.lib.term.Term;

public interface DatabaseService extends DatabaseConfiguration {
    void delete(DeleteStatement stmt) throws DatabaseException;

    DatabaseResult executeQuery(String query, List<Object> params) throws DatabaseException;

    int executeUpdate(String query, List<Object> params) throws DatabaseException;

    DatabaseResult find(SelectStatement stmt) throws DatabaseException;

    DatabaseResult find(Table table, Term<Boolean> where) throws DatabaseException;

    DatabaseResult find(Table table, Term<Boolean> where, Collection<SortColumn> order) throws DatabaseException;

    DatabaseResult findById(Table table, Column column, Parameter value) throws DatabaseException;

    Column getColumn(String tableName, String columnName) throws DatabaseException;

    Column getColumn(Table table, String columnName) throws DatabaseException;

    DatabaseResult getDistinctValues(Column column) throws DatabaseException;

    Table getTable(String tableName) throws DatabaseException;

    void insert(UpdateSet set) throws DatabaseException;

    /**
     * DBCPResultItem is both a DatabaseResultItem and an UpdateSet, so a fetched row can be passed
     * back as a record whose table comes from its parent result.
     */
    UpdateSet prepareForUpdate(DatabaseResultItem row) throws DatabaseException;

    /**
     * Unlike every other method here, reset declares no checked exception, so an implementation
     * cannot report a failure through DatabaseException.
     */
    void reset();

    DeleteStatement startDelete(Table table) throws DatabaseException;

    SelectStatement startSelect() throws DatabaseException;

    SelectStatement startSelect(Table table) throws DatabaseException;

    UpdateSet startUpdate(Table table) throws DatabaseException;

    void update(UpdateSet set) throws DatabaseException;

    void update(UpdateStatement update) throws DatabaseException;

    void write(UpdateSet record) throws DatabaseException;

    void write(UpdateSet record, boolean update) throws DatabaseException;
}
