/*
 * Serves tables to the CSV JDBC driver. For each of the four declared table names, it finds the
 * CSV resource through DafpicResourceLocatorHelper and returns a reader over it. Resolved URLs are
 * memoized per table name in urlMap.
 */
package fr.quanenix.education.acrennes.ged.dafpic.freemarker;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.relique.io.TableReader;

public class AcarenDafpicGrefTable implements TableReader {
    /* Logger */
    private static final Log log = LogFactory.getLog(AcarenDafpicGrefTable.class);

    private static final String[] TABLES_NAMES = {"catalogue_CODES_INSEE", "catalogue_CODES_PUBLICS", "catalogue_CODES_FONCTIONS",
            "catalogue_CODES_ORGANISMES"};

    /**
     * Cached URLs.
     */
    Map<String, URL> urlMap = new HashMap<String, URL>();

    @Override
    public Reader getReader(Statement statement, String tableName) throws SQLException {
        Reader reader = null;
        URL url = null;

        try {
            // Uses containsKey rather than a null check, so a table whose resource is not found is
            // cached as null and is never looked up again.
            if (!urlMap.containsKey(tableName)) {
                url = DafpicResourceLocatorHelper.instance().getResourceURL(tableName);
                urlMap.put(tableName, url);
            } else {
                url = urlMap.get(tableName);
            }

            if (null != url) {

                // A new stream is opened on every call and decoded with the platform default
                // charset.
                reader = new InputStreamReader(url.openStream());

            }
        } catch (IOException e) {
            log.error("Failed to obtain a reader on the GREF table '" + tableName + "', error: " + e.getMessage());
        }

        // Null when the resource is unknown or could not be opened; an IOException is logged, not
        // rethrown.
        return reader;
    }

    @Override
    public List getTableNames(Connection connection) throws SQLException {
        return Arrays.asList(TABLES_NAMES);
    }
}
