/*
 * Hands out one shared JDBC connection through a single static instance and reopens it whenever
 * the DatabaseLoc preference names a different file. getCurrentConnection and close are
 * synchronized on that instance, so a reconnect cannot interleave with another caller's check. The
 * remaining methods only build SQL fragments for table definitions.
 */
package spry.output;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

/**
 * Keeps the one SQLite connection of this process, to the file named by the DatabaseLoc setting.
 * Auto-commit is off, so the DAOs commit their own work.
 */
public class DatabaseConnectionManager {
    private static DatabaseConnectionManager instance = new DatabaseConnectionManager();
    private Preferences prefs = Preferences.userNodeForPackage(DatabaseConnectionManager.class);
    private Logger logger = Logger.getLogger("spry.output");
    private Connection connection;
    private String connectedLoc;

    public static DatabaseConnectionManager getInstance() {
        return instance;
    }

    /**
     * Opens the database on first use, and again when DatabaseLoc has changed since.
     */
    public synchronized Connection getCurrentConnection() {
        // The preference is read on every call, so a new location takes effect on the next call.
        // The default is qc.db in a qc folder under the user's home directory.
        String loc = prefs.get("DatabaseLoc", System.getProperty("user.home") + File.separator + "qc" + File.separator + "qc.db");
        if (connection == null || !loc.equals(connectedLoc)) {
            // Closes the old connection first, so only one is open at a time.
            close();
            File parent = new File(loc).getAbsoluteFile().getParentFile();
            // The parent is null only for a path at a file system root.
            if (parent != null) {
                parent.mkdirs();
            }
            try {
                connection = DriverManager.getConnection("jdbc:sqlite:" + loc);
                connection.setAutoCommit(false);
                // Set only after a successful open, so a failed open is retried on the next call.
                connectedLoc = loc;
                logger.info("Connected to " + loc);
            } catch (SQLException se) {
                // On failure the method returns null, because close has already cleared the field.
                logger.warning(se.toString());
            }
        }
        return connection;
    }

    /**
     * The listener is called for a change to any key in this preference node, not only
     * DatabaseLoc.
     */
    public void addDbChangeListener(PreferenceChangeListener listener) {
        prefs.addPreferenceChangeListener(listener);
    }

    public synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException se) {
                logger.warning(se.toString());
            }
            // Cleared even when close fails, so the next getCurrentConnection opens a fresh
            // connection.
            connection = null;
        }
    }

    public String getPrimaryKeyLine() {
        return "id integer primary key autoincrement";
    }

    public String getUniqueConstraint(List<String> columns) {
        return "unique(" + String.join(",", columns) + ")";
    }

    public String getForeignKeyLine(String table, String column, String refTable, String refColumn) {
        return "foreign key(" + column + ") references " + refTable + "(" + refColumn + ")";
    }
}
