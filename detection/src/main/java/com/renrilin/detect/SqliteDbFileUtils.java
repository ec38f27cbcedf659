package com.renrilin.detect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Each helper opens its own SQLite connection and closes it before returning. SQL and driver
 * failures are logged and turned into empty or false results rather than thrown.
 */
public class SqliteDbFileUtils {
    private static final Logger log = LoggerFactory.getLogger(SqliteDbFileUtils.class);

    /**
     * Opens a connection to sqlite database.
     * Executes the PrepareStatement to query the database (the query should contain one '?')
     * Collects the first column of every returned row into a set
     * If there are no results in the table, the set is empty
     * 
     * @param databaseFile The file path that holds the database
     * @param queryString The sql string to execute
     * @param lookupValue The value to use in the query
     * @return The Optional set of strings that is the result
     */

    public Optional<Set<String>> getAllLocationFromSQLiteDatabase(File databaseFile, String queryString, String lookupValue) {
        // The set drops duplicate values. Rows read before an SQLException are still returned. The
        // Optional always holds a set, which is empty when nothing was found or loading failed.
        Set<String> locations = new HashSet<String>();
        try {
            // Loading the driver class lets DriverManager resolve the jdbc:sqlite: URL.
            Class.forName("org.sqlite.JDBC");
            // The File's string form becomes the database path in the URL.
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
                    PreparedStatement prep = connection.prepareStatement(queryString);) {
                // The query must have exactly one placeholder, and lookupValue is bound to it as a
                // string.
                prep.setString(1, lookupValue);
                try (ResultSet rs = prep.executeQuery();) {
                    while(rs.next()) {
                        String location = rs.getString(1);
                        locations.add(location);
                    }
                }
                if (locations.isEmpty()) {
                    log.warn("Expected record not found in table");
                }
            } catch (SQLException e) {
                log.warnWithDebugStack("Couldn't get record from database {}", e, databaseFile);
            }
        } catch (ClassNotFoundException e) {
            log.warn("Couldn't load JDBC driver", e);
        }

        return Optional.ofNullable(locations);
    }

    /**
     * Opens a connection to sqlite database.
     * Executes the PrepareStatement to query the database (the query should contain one '?')
     * Puts answer into a result set
     * If there are no results in the table, an empty Optional is returned
     * 
     * @param databaseFile The file path that holds the database
     * @param queryString The sql string to execute
     * @param lookupValue The value to use in the query
     * @return The Optional String object that is the result
     */

    public Optional<String> getLocationFromSQLiteDatabase(File databaseFile, String queryString, String lookupValue) {
        String location = null;
        try {
            Class.forName("org.sqlite.JDBC");
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
                    PreparedStatement prep = connection.prepareStatement(queryString);) {
                prep.setString(1, lookupValue);

                try (ResultSet rs = prep.executeQuery();) {
                    // Only the first column of the first row is read, and any further rows are
                    // ignored. A null column value gives an empty Optional, just as no row or an
                    // error does.
                    if (rs.next()) {
                        location = rs.getString(1);
                    } else {
                        log.warn("Expected record not found in table");
                    }
                }
            } catch (SQLException e) {
                log.warnWithDebugStack("Couldn't get record from database {}. "
                        + "Possible cause: no user is logged-in to cloud storage provider application.", e, databaseFile);
            }
        } catch (ClassNotFoundException e) {
            log.warn("Couldn't load JDBC driver", e);
        }

        return Optional.ofNullable(location);
    }

    /**
     * Opens connection to sqlite database
     * Executes the PrepareStatement as an update, binding the given parameters in order
     * 
     * @param databaseFile The file path that holds the database
     * @param statement The sql statement string to execute
     * @param params The optional PreparedStatement parameters to add if required
     * @return boolean whether the operation succeeded
     */
    public boolean executeSQLUpdate(File databaseFile, String statement, Object... params) {
        try {
            Class.forName("org.sqlite.JDBC");
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
                    PreparedStatement prep = connection.prepareStatement(statement);) {
                int paramIndex = 1;
                // Parameters bind to placeholders 1..n in the order given, so their count must
                // match the statement.
                for (Object param : params) {
                    prep.setObject(paramIndex, param);
                    paramIndex += 1;
                }
                prep.executeUpdate();
                log.info("Success executing SQL update on {}.", databaseFile);
                // Returns true whenever executeUpdate completes, even if no rows changed.
                return true;
            } catch (SQLException e) {
                log.warn("Failure executing SQL update on {} : {} ", databaseFile, e.getMessage());
            }
        } catch (ClassNotFoundException e) {
            log.warn("Couldn't load JDBC driver", e);
        }
        return false;
    }

    /**
     * This method takes a database file, a query statement, and an arbitrary number of optional query parameters.
     * It returns a list containing the objects of the first returned row.
     * Note the size of returned list varies based on query used,
     * it is up to the client to determine the position of helpful objects in list and cast them back to their original type.
     * 
     * @param databaseFile -
     *            database file to be queried
     * @param queryString -
     *            query statement
     * @param params -
     *            list of optional parameters
     * @return - Optional list of Objects resulting from query
     */
    public Optional<List<Object>> getSingleEntryObjectListFromSQLQuery(File databaseFile, String queryString, Object... params) {
        try {
            Class.forName("org.sqlite.JDBC");
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
                    PreparedStatement prep = connection.prepareStatement(queryString);) {
                int paramIndex = 1;
                for (Object param : params) {
                    prep.setObject(paramIndex, param);
                    paramIndex += 1;
                }
                log.debug("Executing SQL query on database: {}", databaseFile.getPath());
                try (ResultSet rs = prep.executeQuery()) {
                    if (rs.next()) {
                        ResultSetMetaData rsmd = rs.getMetaData();
                        List<Object> rowObjects = new ArrayList<Object>();
                        log.debug("Database query successful, creating list of objects from returned entry.");
                        // JDBC columns are 1-based, so list index i-1 holds column i.
                        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                            rowObjects.add(rs.getObject(i));
                            log.debug("Added {} to list of objects. Number of objects added: {}", rs.getObject(i), i);
                        }
                        return Optional.of(rowObjects);
                    } else {
                        // No row and an error both give empty, so callers cannot tell them apart.
                        return Optional.empty();
                    }
                }
            } catch (SQLException e) {
                log.warn("Failure executing SQL statement on {} : {}", databaseFile, e.getMessage());
            }
        } catch (ClassNotFoundException e) {
            log.warn("Couldn't load JDBC driver", e);
        }
        return Optional.empty();
    }

    /**
     * This method takes a database file, a query statement, and an arbitrary number of optional query parameters.
     * It returns whether the database queried contains an entry based on the query statement.
     * 
     * @param databaseFile -
     *            database file to be queried
     * @param queryString -
     *            query statement
     * @param params -
     *            list of optional query parameters
     * @return whether the queried database contains entry specified in argument list
     */
    public boolean isEntryPresent(File databaseFile, String queryString, Object... params) {
        try {
            Class.forName("org.sqlite.JDBC");
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
                    PreparedStatement prep = connection.prepareStatement(queryString);) {
                int paramIndex = 1;
                for (Object param : params) {
                    prep.setObject(paramIndex, param);
                    paramIndex += 1;
                }
                try (ResultSet rs = prep.executeQuery();) {
                    // True if the query returns at least one row. An error also gives false, the
                    // same as no match.
                    if (rs.next()) {
                        return true;
                    }
                    return false;
                }
            } catch (SQLException e) {
                log.warn("Failure executing SQL statement on {} : {}", databaseFile, e.getMessage());
            }
        } catch (ClassNotFoundException e) {
            log.warn("Couldn't load JDBC driver", e);
        }
        return false;
    }
}
