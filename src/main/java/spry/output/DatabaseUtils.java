/*
 * Answers table-existence questions against whatever connection the manager currently holds.
 */
package spry.output;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

public class DatabaseUtils {
    private static Logger logger = Logger.getLogger("spry.output");

    /**
     * Whether the current database has this table; names match without regard to case.
     */
    public static boolean tableExists(String table) {
        // Both sides are lowered, so StatSummaryTableModel matches a stored name of
        // statsummarytablemodel.
        String q = "select 1 from sqlite_master where type='table' and lower(name)=lower(?)";
        try (PreparedStatement ps = DatabaseConnectionManager.getInstance().getCurrentConnection().prepareStatement(q)) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException se) {
            logger.warning(se.toString());
            // Any SQL error is logged and reported as "no such table".
            return false;
        }
    }
}
