/*
 * Declares how callers get prepared JDBC statements and database meta data, and close or reset the
 * connection source behind them; each method reports failure only as DatabaseException.
 */
package net.pridetia.lib.db;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;

import net.pridetia.lib.sql.Statement;

public interface DatabaseConnection {
    void close() throws DatabaseException;

    void reset() throws DatabaseException;

    DatabaseMetaData getMetaData() throws DatabaseException;

    PreparedStatement prepareStatement(Statement statement) throws DatabaseException;

    PreparedStatement prepareStatement(String query) throws DatabaseException;

    PreparedStatement prepareUpdateStatement(String query) throws DatabaseException;
}
