/*
 * Shows the test statistics of one file as a table, with one row per summary, and copies those
 * rows into the database. setSummaries replaces the rows and the single file name that every row
 * shares. getValue builds each cell from its summary when asked, so the column lists made by
 * makeColumnLists and the value array in getValue must stay in the same order. With includeFile
 * false, the first column is dropped from both lists and getValue shifts each column index up by
 * one. saveToDb reads every cell back through getValue and hands the rows to DatabaseOutput on the
 * current connection.
 */
package spry.model.tables;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import spry.model.BasicSummary;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;

/**
 * Per-test statistics of data files, one row a test, saved in the StatSummaryTableModel table.
 */
public class StatSummaryTableModel extends AbstractDataStoreBasedTableModel<BasicSummary<?>> {
    private static Logger logger = Logger.getLogger("spry.model");
    private boolean includeFile;
    private List<BasicSummary<?>> summaries = new ArrayList<>();
    private String file;

    /**
     * @param includeFile whether the first column names the file the statistics are of
     */
    public StatSummaryTableModel(boolean includeFile) {
        this.includeFile = includeFile;
        // Must run after includeFile is set, because the column lists depend on it.
        makeColumnLists();
    }

    @Override
    public void makeColumnLists() {
        columnNames = new String[] { "File", "Test_Number", "Test_Name", "Count", "Mean", "Min", "Max" };
        columnTypes = new Class<?>[] { String.class, Long.class, String.class, Long.class, Double.class, Double.class, Double.class };
        if (!includeFile) {
            // copyOfRange(1, 7) keeps indices 1 to 6, the six columns that follow File.
            columnNames = Arrays.copyOfRange(columnNames, 1, 7);
            columnTypes = Arrays.copyOfRange(columnTypes, 1, 7);
        }
    }

    public void setSummaries(Collection<? extends BasicSummary<?>> values, String file) {
        // Copies the given collection, so later changes to the caller's collection leave the rows
        // as they are.
        summaries = new ArrayList<>(values);
        this.file = file;
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return summaries.size();
    }

    @Override
    protected Object getValue(int row, int col) {
        BasicSummary<?> s = summaries.get(row);
        Object[] values = { file, s.getTestNumber(), s.getTestName(), s.getCount(), s.getMean(), s.getMin(), s.getMax() };
        // Without the file column, view column 0 is Test_Number at index 1 of values; for example,
        // col 3 maps to index 4, the mean.
        return values[includeFile ? col : col + 1];
    }

    /**
     * Edits are dropped, so the rows always reflect the summaries.
     */
    @Override
    protected void setValue(Object o, int row, int col) {
    }

    @Override
    public BasicSummary<?> getRowUnit(int index) {
        return summaries.get(index);
    }

    /**
     * Adds the rows to the table, made if needed.
     */
    public void saveToDb() {
        DatabaseOutput output = new DatabaseOutput(DatabaseConnectionManager.getInstance().getCurrentConnection());
        List<Object[]> rows = new ArrayList<>();
        for (int row = 0; row < getRowCount(); row++) {
            Object[] values = new Object[getColumnCount()];
            for (int col = 0; col < values.length; col++) {
                values[col] = getValue(row, col);
            }
            rows.add(values);
        }
        try {
            // A failed insert is only logged and not rethrown, so the caller gets no sign of it.
            output.insertRows(this, rows);
        } catch (SQLException se) {
            logger.warning(se.toString());
        }
    }
}
