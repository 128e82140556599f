package spry.output;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import spry.model.tables.AbstractDataStoreBasedTableModel;

/**
 * Writes table models to the database: their tables, their columns and their rows.
 */
public class DatabaseOutput {
    private Connection conn;
    /**
     * Models with no name set here fall back to their class name.
     */
    private Map<AbstractDataStoreBasedTableModel<?>, String> tables = new HashMap<>();

    public DatabaseOutput(Connection conn) {
        this.conn = conn;
    }

    public void setTableForModel(AbstractDataStoreBasedTableModel<?> model, String tableName) {
        tables.put(model, tableName);
    }

    /**
     * The table of a model: the one set for it, otherwise the model's class name.
     */
    private String tableFor(AbstractDataStoreBasedTableModel<?> model) {
        // For example, a StatSummaryTableModel is written to the table "StatSummaryTableModel".
        return tables.getOrDefault(model, model.getClass().getSimpleName());
    }

    /**
     * Creates the model's table if needed, one column per column of the model, and adds the
     * columns it lacks.
     */
    public void addMissingColumns(AbstractDataStoreBasedTableModel<?> model) throws SQLException {
        // LinkedHashMap keeps the model's column order for create table.
        Map<String, String> types = new LinkedHashMap<>();
        for (int i = 0; i < model.getColumnCount(); i++) {
            types.put(model.getColumnName(i), sqlType(model.getColumnClass(i)));
        }
        addMissingColumns(types.keySet(), tableFor(model), types);
    }

    /**
     * Creates the table with these columns if it does not exist, otherwise adds those it lacks.
     * Columns with no type given are varchar.
     */
    public void addMissingColumns(Collection<String> cols, String table, Map<String, String> types) throws SQLException {
        Map<String, String> colTypes = types == null ? Collections.emptyMap() : types;
        try (Statement s = conn.createStatement()) {
            // The check runs on the manager's current connection, so conn must be that connection
            // for the answer to hold.
            if (!DatabaseUtils.tableExists(table)) {
                List<String> defs = new ArrayList<>();
                for (String col : cols) {
                    // Names are quoted so columns such as "Count" or names with spaces are
                    // accepted.
                    defs.add(quote(col) + " " + colTypes.getOrDefault(col, "varchar"));
                }
                s.executeUpdate("create table " + quote(table) + " (" + String.join(", ", defs) + ")");
            } else {
                List<String> have = new ArrayList<>();
                // limit 0 returns no rows but still gives the column metadata.
                try (ResultSet rs = s.executeQuery("select * from " + quote(table) + " limit 0")) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        have.add(rs.getMetaData().getColumnName(i).toLowerCase());
                    }
                }
                for (String col : cols) {
                    // Compared in lower case because SQLite column names ignore case, so "Mean"
                    // and "mean" are one column.
                    if (!have.contains(col.toLowerCase())) {
                        s.executeUpdate("alter table " + quote(table) + " add column " + quote(col) + " " + colTypes.getOrDefault(col, "varchar"));
                    }
                }
            }
        }
        // Commits the schema change here, so it is kept even when a later insert fails.
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
    }

    /**
     * Inserts rows into the model's table, one value a column of the model, making the table or
     * its missing columns first.
     */
    public void insertRows(AbstractDataStoreBasedTableModel<?> model, List<Object[]> rows) throws SQLException {
        // The table and every column must exist before the insert can be prepared.
        addMissingColumns(model);
        List<String> cols = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (int i = 0; i < model.getColumnCount(); i++) {
            cols.add(quote(model.getColumnName(i)));
            marks.add("?");
        }
        String insert = "insert into " + quote(tableFor(model)) + " (" + String.join(",", cols) + ") values (" + String.join(",", marks) + ")";
        try (PreparedStatement ps = conn.prepareStatement(insert)) {
            for (Object[] row : rows) {
                // Values are bound by position, so each row needs one value for each model column,
                // in column order.
                for (int i = 0; i < row.length; i++) {
                    Object v = row[i];
                    if (v instanceof Date) {
                        // Dates are stored as epoch milliseconds, matching their integer column,
                        // and files as their path text.
                        v = ((Date) v).getTime();
                    } else if (v instanceof File) {
                        v = ((File) v).getPath();
                    }
                    ps.setObject(i + 1, v);
                }
                ps.executeUpdate();
            }
        }
        // All rows share one transaction; an exception before this commit leaves them uncommitted.
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
    }

    private static String sqlType(Class<?> type) {
        // SQLite has no boolean or date type, so both are kept as integers; any other class
        // becomes varchar.
        if (type == Boolean.class || type == Integer.class || type == Long.class || type == Date.class) {
            return "integer";
        }
        return type == Double.class ? "real" : "varchar";
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    /**
     * SQLite's constraint error, given when a unique or primary key is repeated.
     */
    public static boolean isDuplicateEntry(SQLException se) {
        // Code 19 covers every constraint failure, including not-null and foreign-key ones.
        return se.getErrorCode() == 19;
    }
}
