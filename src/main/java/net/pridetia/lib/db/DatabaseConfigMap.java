package net.pridetia.lib.db;

import java.util.HashMap;
import java.util.Map;

/**
 * The DatabaseConfigMap is an implementation of the DatabaseConfiguration
 * interface that makes use of a Map to store configured data.  DatabaseConfiguration
 * keys as defined in the DatabaseConfiguration interface are used to refer
 * to expected property names.
 *
 * This class makes use of the Java language generics feature to specify the
 * Map type.
 *
 */
public class DatabaseConfigMap implements DatabaseConfiguration {
    private final Map<String, String> config;

    protected Map<String, String> getConfig() {
        return config;
    }

    /**
     * The default constructor, DatabaseConfigMap() simply instantiates a new
     * HashMap to store attributes in.
     */
    public DatabaseConfigMap() {
        // The backing HashMap accepts null keys and values.
        this.config = new HashMap<String, String>();
    }

    /**
     * The constructor DatabaseConfigMap(Map) takes as an argument the Map
     * object to use for storing the database configuration data in.
     *
     * @param config the Map object that will be used to associate database
     *  configuration property names with their values.
     */
    public DatabaseConfigMap(Map<String, String> config) {
        // The given map is stored, not copied, so set() writes into the caller's map and outside
        // changes show up here.
        this.config = config;
    }

    /**
     * get() is used to retrieve an arbitrary property value using a key that
     * is configured in the Map object.
     *
     * @param key the name of the property whose value you desire to obtain.
     */
    public String get(String key) {
        // Returns null for a key that was never set.
        return getConfig().get(key);
    }

    /**
     * set() assigns a value to the specified configuration property key.
     *
     * @param key the name of the property you specify.
     * @param value the value you want to assign to the specified key.
     */
    public void set(String key, String value) {
        getConfig().put(key, value);
    }

    public String getDriver() {
        return get(DRIVER);
    }

    public void setDriver(String driver) {
        set(DRIVER, driver);
    }

    public String getEngine() {
        return get(ENGINE);
    }

    public void setEngine(String engine) {
        set(ENGINE, engine);
    }

    public String getPassword() {
        return get(PASSWORD);
    }

    public void setPassword(String password) {
        set(PASSWORD, password);
    }

    public String getPrefix() {
        return get(TABLEPREFIX);
    }

    public void setTablePrefix(String tablePrefix) {
        set(TABLEPREFIX, tablePrefix);
    }

    public String getTestsql() {
        return get(TESTSQL);
    }

    public void setTestSQL(String testSQL) {
        set(TESTSQL, testSQL);
    }

    /**
     * Never throws. parseLong fails both for a missing key (null) and for text like "abc", and in
     * either case the result is 3,600,000.
     */
    public long getTimeout() {
        long result = DEFAULT_TIMEOUT;

        try {
            result = Long.parseLong(get(TIMEOUT));
        } catch (Exception ex) {
            // missing or malformed value: keep the default
        }

        return result;
    }

    /**
     * Stored as decimal text so getTimeout can parse it back, so 5000 is stored as "5000".
     */
    public void setTimeout(long timeout) {
        set(TIMEOUT, Long.toString(timeout));
    }

    public String getUrl() {
        return get(URL);
    }

    public void setURL(String url) {
        set(URL, url);
    }

    public String getUser() {
        return get(USER);
    }

    public void setUser(String user) {
        set(USER, user);
    }
}
