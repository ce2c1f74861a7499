/*
 * Serves JDBC connections, prepared statements and meta data from an Apache DBCP pool built from a
 * DatabaseConfiguration. getConnection is the single path to a connection: it borrows from the
 * pool and runs the configured test query, and on an SQL failure drops the pool so it is rebuilt
 * from the configuration. The prepare methods and getMetaData all go through getConnection, and
 * the String-based ones retry once on a fresh pool when preparing fails. close and reset only drop
 * the pool; nothing else is cleared.
 */
package net.pridetia.lib.db.dbcp;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import javax.sql.DataSource;

import net.pridetia.lib.db.DatabaseConfiguration;
import net.pridetia.lib.db.DatabaseConnection;
import net.pridetia.lib.db.DatabaseException;
import net.pridetia.lib.render.RenderException;
import net.pridetia.lib.sql.PrepareableStatement;
import net.pridetia.lib.sql.Statement;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Builds a DBCP pool on the first getConnection and keeps it until close or reset drops it. The
 * next call then rebuilds it from the configuration as it is at that moment. Each statement and
 * meta data handed out holds a pooled connection of its own until that connection is closed
 * (stmt.getConnection().close()), which hands it back to the pool.
 */
public class DBCPConnection implements DatabaseConnection {
    private static Log log = LogFactory.getLog(DBCPConnection.class);

    /**
     * Read on every getConnection call for the test query, and for the driver, url, user and
     * password whenever the pool is rebuilt.
     */
    private DatabaseConfiguration config = null;
    /**
     * A null value is what makes getConnection build a new pool.
     */
    private DataSource dataSource = null;
    /**
     * The pool behind dataSource, closed when the pool is dropped.
     */
    private ObjectPool connectionPool = null;

    public DBCPConnection(DatabaseConfiguration config) {
        this.config = config;
    }

    protected DatabaseConfiguration getConfig() {
        return config;
    }

    /**
     * Synchronized, so two threads cannot both see a null dataSource and build two pools; runs in
     * three steps: validate a pooled connection, rebuild the pool if needed, then borrow one
     * unchecked.
     */
    public synchronized Connection getConnection() throws DatabaseException {
        Connection result = null;

        // First step: a failure while borrowing or testing is not reported; it only drops the pool
        // so the next steps rebuild it.
        if (dataSource != null) {
            try {
                result = dataSource.getConnection();

                // With no test query configured, the borrowed connection is returned without any
                // check.
                String testSql = getConfig().getTestsql();
                if (testSql != null) {
                    PreparedStatement stmt = result.prepareStatement(testSql);
                    stmt.execute();
                    stmt.close();
                }
            } catch (SQLException exc) {
                // The failed connection goes back to the pool before reset closes that pool, and
                // result is cleared so the third step borrows anew.
                if (result != null) {
                    release(result);
                }
                result = null;
                this.reset();
            }
        }

        // Reached when no pool existed or the first step just dropped it.
        if (dataSource == null) {
            String driver = getConfig().getDriver();

            try {
                // Loads the driver class by name so DriverManager can find it; a null driver name
                // makes Class.forName throw NullPointerException, which is not caught here.
                Class.forName(driver);

                String url = getConfig().getUrl();
                String user = getConfig().getUser();
                String password = getConfig().getPassword();

                // GenericObjectPool keeps its own default size and waiting rules, since the
                // configuration supplies no pool settings.
                connectionPool = new GenericObjectPool(null);

                ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(url, user, password);

                // the factory registers itself with the pool
                new PoolableConnectionFactory(connectionFactory, connectionPool, null,
                        null, false, true);

                // Assigned last, so dataSource stays null if any step above throws.
                dataSource = new PoolingDataSource(connectionPool);
            } catch (java.lang.ClassNotFoundException ex) {
                this.reset();
                throw new DatabaseException("JDBC driver " + driver + " not found", ex);
            }
        }

        // Taken whenever the first step gave no validated connection; a connection borrowed here
        // is not checked with the test query.
        if (result == null) {
            try {
                result = dataSource.getConnection();
            } catch (SQLException ex) {
                // Drops the newly built pool as well, so the next call starts again from the
                // configuration.
                this.reset();

                throw new DatabaseException(
                        ex
                                + " while aquiring connection from Database Connection Pool (Apache DBCP).", ex);
            }
        }

        return result;
    }

    /**
     * Closes the pool, which closes its idle connections at once and each borrowed one when it is
     * handed back; the next getConnection builds a new pool.
     */
    public void close() {
        // A second call finds connectionPool null and only clears the fields again.
        if (connectionPool != null) {
            try {
                connectionPool.close();
            } catch (Exception ex) {
                // A failure to close is only logged; the fields are cleared either way, so the
                // next getConnection builds a new pool.
                log.warn(ex);
            }
        }
        connectionPool = null;
        dataSource = null;
    }

    /**
     * Closing a pooled connection hands it back to the pool, which closes its statements.
     */
    private static void release(Connection con) {
        try {
            con.close();
        } catch (SQLException ex) {
            // Logged and not thrown, so callers can go on to reset or to throw their own
            // DatabaseException.
            log.warn(ex);
        }
    }

    /**
     * Same as close, but takes the instance lock; getConnection calls it while already holding
     * that lock, which Java allows.
     */
    public synchronized void reset() {
        this.close();
    }

    /**
     * Binds getParams in order starting at JDBC index 1, e.g. params [7, "x"] become setObject(1,
     * 7) and setObject(2, "x").
     */
    public PreparedStatement prepareStatement(PrepareableStatement stmt) throws DatabaseException {
        Connection con = getConnection();
        try {
            PreparedStatement result = con.prepareStatement(stmt.getQuery());

            Iterator it = stmt.getParams().iterator();
            int idx = 1;
            while (it.hasNext()) {
                result.setObject(idx++, it.next());
            }

            return result;
        } catch (SQLException ex) {
            // Unlike prepareStatement(String), a failure here neither resets the pool nor retries.
            release(con);
            throw new DatabaseException(ex);
        }
    }

    /**
     * Renders the statement and prepares the rendered form; a RenderException is wrapped in
     * DatabaseException.
     */
    public PreparedStatement prepareStatement(Statement stmt) throws DatabaseException {
        try {
            return this.prepareStatement(stmt.renderStatement());
        } catch (RenderException ex) {
            throw new DatabaseException(ex);
        }
    }

    /**
     * Tries once on the current pool; if preparing fails the connection is handed back and the
     * pool dropped, then a second try runs on a fresh pool, and only that failure is thrown.
     */
    public PreparedStatement prepareStatement(String query) throws DatabaseException {
        PreparedStatement result = null;
        Connection con = getConnection();

        try {
            result = con.prepareStatement(query);
        } catch (SQLException ex) {
            log.warn("PREPARE STATEMENT FAILED, OPENING NEW CONNECTION", ex);
            result = null;
            release(con);
            reset();
        }

        if (result == null) {
            log.info("+ RETRY...");
            // reset above cleared dataSource, so this call builds a new pool.
            con = getConnection();

            try {
                result = con.prepareStatement(query);
            } catch (SQLException ex) {
                release(con);
                throw new DatabaseException(ex);
            }
        }

        return result;
    }

    /**
     * Same retry path as prepareStatement(String), but asks for forward-only result sets that can
     * be updated in place.
     */
    public PreparedStatement prepareUpdateStatement(String query) throws DatabaseException {
        PreparedStatement result = null;
        Connection con = getConnection();

        try {
            result = con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_UPDATABLE);
        } catch (SQLException ex) {
            log.warn("PREPARE STATEMENT FAILED, OPENING NEW CONNECTION", ex);
            result = null;
            release(con);
            reset();
        }

        if (result == null) {
            log.info("+ RETRY...");
            con = getConnection();

            try {
                result = con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_UPDATABLE);
            } catch (SQLException ex) {
                release(con);
                throw new DatabaseException(ex);
            }
        }

        return result;
    }

    public DatabaseMetaData getMetaData() throws DatabaseException {
        Connection con = getConnection();
        try {
            return con.getMetaData();
        } catch (SQLException ex) {
            // The connection is handed back before the error is wrapped, since no meta data object
            // will carry it to the caller.
            release(con);
            throw new DatabaseException(ex);
        }
    }
}
