package net.pridetia.lib.db;

/**
 * The DatabaseConfiguration interface defines a set of property names that
 * can be used to configure the availability of JDBC connections, and provides
 * an abstracted way to access the configuration information.
 *
 * The key/property names as defined by the interface are simple Strings
 * identifying the database property that are to be retrieved.  A complete list
 * of property keys is available in the static field values of the
 * DatabaseConfiguration interface.
 *
 * The methods getX() are simplistic, where X is the property to be retrieved.
 * Custom key/values can be retrieved using get(), which returns them as
 * Strings.
 *
 */
public interface DatabaseConfiguration
{
	/**
	 * DEFAULT_TIMEOUT is the value that will be used if no sql query timeout
	 * value has been specified.  It is equal to 60 minutes, in milliseconds.
	 */
	public static final long DEFAULT_TIMEOUT = 60L * 60L * 1000L;

	/**
	 * The static final String DRIVER can be used as the key for retrieving
	 * the configured JDBC driver to be used to connect to the database.
	 */
	public static final String DRIVER = "driver";

	/**
	 * The static final String ENGINE can be used as a "key" for a property
	 * that specifies which database engine type is in use.
	 */
	public static final String ENGINE = "engine";

	/**
	 * The static final String PASSWORD can be used to retrieve the password
	 * to be used to connect to the database.
	 */
	public static final String PASSWORD = "password";

	/**
	 * The static final String TABLEPREFIX can be used to retrieve the table
	 * prefix to be used when fetching tables within the target RDBMS.
	 */
	public static final String TABLEPREFIX = "prefix";

	/**
	 * The static final String TESTSQL can be used to retrieve the configured
	 * sql query that is used to ping/test the database connection.
	 */
	public static final String TESTSQL = "testsql";

	/**
	 * The static final String TIMEOUT can be used to retrieve the configured
	 * sql query timeout in milliseconds.
	 */
	public static final String TIMEOUT = "timeout";

	/**
	 * The static final String URL can be used to retrieve the JDBC URL
	 * connection string to be used to connect to the database.  This is
	 * generally in the form jdbc:<subprotocol>:<subname>
	 */
	public static final String URL = "url";

	/**
	 * The static final String USER can be used to retrieve the username that
	 * should be used to connect to the local RDBMS as.
	 */
	public static final String USER = "user";

	/**
	 * get() is used to retrieve an arbitrary property value using a key that
	 * is configured in the configuration.
	 *
	 * @param key the name of the property whose value you desire to obtain.
	 * @throws DatabaseException if the requested property key/value cannot
	 *  be obtained.
	 */
	public String get(String key) throws DatabaseException;

	/**
	 * set() assigns a value to the specified configuration property key.
	 *
	 * @param key the name of the property you specify.
	 * @param value the value you want to assign to the specified key.
	 * @throws DatabaseException if the value cannot be stored for the
	 *  specified key, or the key does not exist.
	 */
	public void set(String key, String value) throws DatabaseException;

	/**
	 * getDriver() returns the class name for the JDBC driver that should
	 * be used to connect to the target database.
	 *
	 * @throws DatabaseException if the JDBC driver class cannot be
	 *  determined from the available configuration.
	 * @see java.sql.Driver
	 */
	public String getDriver() throws DatabaseException;

	/**
	 * getEngine() returns the name of the database engine to be used.
	 *
	 * @throws DatabaseException if the database engine cannot be determined.
	 */
	public String getEngine() throws DatabaseException;

	/**
	 * getPassword() retrieves the password to be used to connect to the
	 * database.
	 *
	 * @throws DatabaseException if the password to be used to connect to
	 *  the database cannot be determined.
	 */
	public String getPassword() throws DatabaseException;

	/**
	 * getPrefix() retrieves the table prefix that is used on tables in
	 * the target database.
	 *
	 * @throws DatabaseException if the table prefix cannot be determined.
	 */
	public String getPrefix() throws DatabaseException;

	/**
	 * getTestsql() retrieves the test sql query that is issued to ensure
	 * that the connection is still live.
	 *
	 * @throws DatabaseException if the configured test sql query cannot
	 *  be determined.
	 */
	public String getTestsql() throws DatabaseException;

	/**
	 * getTimeout() determines the sql query timeout in milliseconds.
	 *
	 * @throws DatabaseException if the JDBC sql query timeout cannot be
	 *  determined.
	 */
	public long getTimeout() throws DatabaseException;

	/**
	 * getUrl() retrieves the JDBC connection URL to be used to connect to
	 * the RDBMS.
	 *
	 * @throws DatabaseException if the JDBC URL cannot be determined.
	 */
	public String getUrl() throws DatabaseException;

	/**
	 * getUser() retrieves the username to be used to connect to the RDBMS
	 * with.
	 *
	 * @throws DatabaseException if the username cannot be determined.
	 */
	public String getUser() throws DatabaseException;
}
