package net.pridetia.lib.db;

import java.lang.reflect.InvocationTargetException;

import net.pridetia.lib.BeanProperties;
import net.pridetia.lib.NullSafe;

/**
 * The DatabaseConfigBean is a JavaBean that implements the DatabaseConfiguration
 * interface.  It provides simple getters/setters for each of the properties
 * in the DatabaseConfiguration interface.
 *
 * The method get/set() can be used to access objects by property name.  They
 * go through the bean's getters and setters by reflection.
 */
public class DatabaseConfigBean implements DatabaseConfiguration {
    /**
     * getDriver() returns a string containing the name of the JDBC driver
     * to be used to connect to the database.
     */
    public String getDriver() {
        // Null until setDriver is called; none of the String properties of this bean has a
        // default.
        return driver;
    }

    /**
     * setDriver() sets the named JDBC driver to be used to connect to the
     * database.
     */
    public void setDriver(String driver) {
        this.driver = driver;
    }

    /**
     * driver: Contains the configured JDBC driver to be used to connect
     * to the database.
     */
    private String driver;

    /**
     * getEngine() returns a string containing the name of the database engine
     * driver being used in the database.
     */
    public String getEngine() {
        return engine;
    }

    /**
     * setEngine() sets the database engine.
     */
    public void setEngine(String engine) {
        this.engine = engine;
    }

    /**
     * engine: Contains the configured database engine driver.
     */
    private String engine;

    /**
     * getPassword() retrieves the password configured to be used to connect
     * to the database.
     */
    public String getPassword() {
        return password;
    }

    /**
     * setPassword() specifies the password the JDBC driver should use when
     * connecting to the database.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * password: Contains the configured password the JDBC driver should use to
     * connect to the database.
     */
    private String password;

    /**
     * getPrefix() retrieves the table prefix.  This is useful if all of your
     * tables have a common prefix.
     */
    public String getPrefix() {
        return tablePrefix;
    }

    /**
     * setPrefix() specifies a common table prefix that will be used
     * to refer to all tables in the database.
     */
    public void setPrefix(String tablePrefix) {
        this.tablePrefix = tablePrefix;
    }

    /**
     * tablePrefix: Contains the configured table prefix.
     */
    private String tablePrefix;

    /**
     * getTestsql() retrieves the test sql query that is issued to ensure
     * that the connection is still live.
     */
    public String getTestsql() {
        return testSQL;
    }

    /**
     * setTestsql() specifies the test sql query issued to test connection
     * liveliness.
     */
    public void setTestsql(String testSQL) {
        this.testSQL = testSQL;
    }

    /**
     * testSQL: Contains the configured SQL statement that is used to verify
     * that a database connection is alive.
     */
    private String testSQL;

    /**
     * getTimeout() retrieves the timeout value in milliseconds for the JDBC
     * sql query.
     */
    public long getTimeout() {
        // Reports DEFAULT_TIMEOUT (3,600,000 ms) until one of the setTimeout overloads runs.
        return timeout;
    }

    /**
     * setTimeout() specifies the timeout value in milliseconds for the JDBC
     * sql query.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * setTimeout() specifies the timeout value in milliseconds for the JDBC
     * sql query as a String that will be parsed for the actual number in
     * milliseconds.
     */
    public void setTimeout(String timeout) {
        // Throws NumberFormatException for null or non-numeric text, and the previous timeout is
        // kept. "90000" becomes 90000 ms.
        this.timeout = Long.parseLong(timeout);
    }

    /**
     * timeout: Contains the configured JDBC sql query timeout.
     */
    private long timeout = DEFAULT_TIMEOUT;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    private String url;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    private String user;

    /**
     * The key names a bean property, so get("driver") reads through getDriver().
     * NoSuchMethodException, IllegalAccessException and InvocationTargetException are all rethrown
     * as DatabaseException with the cause kept.
     */
    public String get(String key) throws DatabaseException {
        try {
            return NullSafe.toString(BeanProperties.get(this, key));
        } catch (java.lang.NoSuchMethodException ex) {
            throw new DatabaseException(ex);
        } catch (java.lang.IllegalAccessException ex) {
            throw new DatabaseException(ex);
        } catch (InvocationTargetException ex) {
            throw new DatabaseException(ex);
        }
    }

    /**
     * The value always arrives as a String, so a property is only settable if it has a setter that
     * can take one, such as setTimeout(String). Reflection failures are wrapped as in get().
     */
    public void set(String key, String value) throws DatabaseException {
        try {
            BeanProperties.set(this, key, value);
        } catch (java.lang.NoSuchMethodException ex) {
            throw new DatabaseException(ex);
        } catch (java.lang.IllegalAccessException ex) {
            throw new DatabaseException(ex);
        } catch (InvocationTargetException ex) {
            throw new DatabaseException(ex);
        }
    }
}
