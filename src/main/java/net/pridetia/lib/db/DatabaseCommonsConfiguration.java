package net.pridetia.lib.db;

import java.net.URL;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * This class is an optional implementation of the DatabaseConfiguration
 * interface that makes use of the standard Jakarta Commons Configuration
 * package.  If you are not making use of this package in your code, it is NOT
 * necessary.
 *
 * DatabaseCommonsConfiguration serves as a wrapper for the
 * XMLConfiguration/ Configuration objects in the Commons Configuration
 * package.  Under normal circumstances, the only time you would use
 * DatabaseCommonsConfiguration would be if you have a "config.xml" XML file
 * (loadable from the classpath).  In all other cases, one can use
 * DatabaseConfigBean to more easily specify and provide configuration
 * settings.
 *
 * Values are read from the wrapped configuration using the keys defined in
 * the DatabaseConfiguration interface.
 *
 * @see net.pridetia.lib.db.DatabaseConfigBean
 * @see net.pridetia.lib.db.DatabaseConfigMap
 *
 */
public class DatabaseCommonsConfiguration implements DatabaseConfiguration {
    /**
     * Resolved against the classpath root by getDefaultDBConfig, through this class's class
     * loader.
     */
    public static final String DEFAULT_CONFIG = "config.xml";
    public static final String DATABASE_SUBSET = "database";

    /**
     * Construct a DatabaseCommonsConfiguration with the specified
     * configuration keys at DATABASE_SUBSET. If the subset does not exist,
     * the returned DatabaseCommonsConfiguration will (obviously) be empty.
     *
     * @param config the configuration object
     * @return an instance of DatabaseCommonsConfiguration to hold the
     *  database configuration subset.
     */
    public static DatabaseCommonsConfiguration getDBSubConfig(Configuration config) {
        // Keys are read relative to the "database" prefix, so "database.url" in the parent is read
        // here as "url".
        return new DatabaseCommonsConfiguration(config.subset(DATABASE_SUBSET));
    }

    /**
     * The static getDefaultDBConfig() function loads up a config.xml
     * file from the classpath and parses it.  The database subset of it is
     * returned in a DatabaseCommonsConfiguration object.
     */
    public static DatabaseCommonsConfiguration getDefaultDBConfig() throws ConfigurationException {
        // getResource returns null when config.xml is not on the classpath.
        URL configURL = DatabaseCommonsConfiguration.class.getClassLoader().getResource(DEFAULT_CONFIG);
        Configuration cfg = new XMLConfiguration(configURL);

        return getDBSubConfig(cfg);
    }

    private org.apache.commons.configuration.Configuration config = null;

    public org.apache.commons.configuration.Configuration getConfig() {
        return config;
    }

    public DatabaseCommonsConfiguration(org.apache.commons.configuration.Configuration config) {
        this.config = config;
    }

    public String get(String key) {
        // A missing key gives null, and no DatabaseException is raised here.
        return getConfig().getString(key);
    }

    public void set(String key, String value) {
        getConfig().setProperty(key, value);
    }

    public String getDriver() {
        return getConfig().getString(DRIVER);
    }

    public String getEngine() {
        return getConfig().getString(ENGINE);
    }

    public String getPassword() {
        return getConfig().getString(PASSWORD);
    }

    public String getPrefix() {
        return getConfig().getString(TABLEPREFIX);
    }

    public String getTestsql() {
        return getConfig().getString(TESTSQL);
    }

    public long getTimeout() {
        // Falls back to DEFAULT_TIMEOUT (60 * 60 * 1000 = 3,600,000 ms) only when the key is
        // absent from the subset.
        return getConfig().getLong(TIMEOUT, DEFAULT_TIMEOUT);
    }

    public String getUrl() {
        return getConfig().getString(URL);
    }

    public String getUser() {
        return getConfig().getString(USER);
    }
}
