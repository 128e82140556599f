/*
 * Backs the file table with a list of lot insertions and stores them in the database table named
 * by TABLE, whose columns are the names in colNames. valueOf turns an insertion into column values
 * for both the view and saveLotInsertion, and fromRow reads them back. The index of each name in
 * colNames, its type in colTypes and its case in valueOf must therefore stay in step. Check marks
 * live in a BitSet by row index, apart from the insertions, and are dropped when the list is
 * replaced.
 */
package spry.model.tables;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.model.ActualLotInsertion;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.ModelClassFactory;
import spry.model.Program;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.util.FileUtils;

/**
 * The file table: one row a lot insertion, kept in the LotInsertionTableModel table. Column 0 is
 * the row's check box, which is not kept.
 */
public class LotInsertionTableModel extends AbstractDataStoreBasedTableModel<LotInsertion> {
    private static Logger logger = Logger.getLogger("spry.model");
    private static final String TABLE = "LotInsertionTableModel";

    /**
     * The index of a name is its column number, and the names double as database column names used
     * by fromRow and deleteInDb.
     */
    public static final List<String> colNames = ImmutableList.of("Selected", "Lot", "Sublot", "Start_Time", "Finish_Time", "Containing File",
            "Normalized_File_Name", "Part_Type", "Program", "Node_Name", "Revision", "Part_Count", "Good_Count", "Test_Count", "Operator", "Tester_Type",
            "File_Size", "Avg_Test_Time");
    private static final List<Class<?>> colTypes = ImmutableList.of(Boolean.class, String.class, String.class, Date.class, Date.class, File.class,
            String.class, String.class, String.class, String.class, String.class, Integer.class, Integer.class, Integer.class, String.class, String.class,
            Long.class, Double.class);

    private List<LotInsertion> lotInsertionList = new ArrayList<>();
    /**
     * Bit i marks row i as checked; unset bits read false, so new rows start unchecked.
     */
    private BitSet checked = new BitSet();

    public LotInsertionTableModel() {
        makeColumnLists();
    }

    public static String getColName(int col) {
        return colNames.get(col);
    }

    @Override
    protected void makeColumnLists() {
        columnNames = colNames.toArray(new String[0]);
        columnTypes = colTypes.toArray(new Class<?>[0]);
    }

    @Override
    public int getRowCount() {
        return lotInsertionList.size();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Only the check box can be edited; setValue ignores any other column.
        return col == 0;
    }

    @Override
    protected Object getValue(int row, int col) {
        // Column 0 comes from the BitSet; every other column is read from the insertion itself.
        return col == 0 ? Boolean.valueOf(checked.get(row)) : valueOf(lotInsertionList.get(row), col);
    }

    @Override
    protected void setValue(Object o, int row, int col) {
        if (col == 0) {
            checked.set(row, Boolean.TRUE.equals(o));
        }
    }

    /**
     * The value shown in a column for a lot insertion.
     */
    private static Object valueOf(LotInsertion li, int col) {
        // Every row must be an ActualLotInsertion; another LotInsertion type fails with
        // ClassCastException here.
        ActualLotInsertion a = (ActualLotInsertion) li;
        switch (col) {
        // The check box is not part of the insertion, so a row built for saving always holds FALSE
        // here.
        case 0:
            return Boolean.FALSE;
        case 1:
            return a.getLot() == null ? null : a.getLot().getLotid();
        case 2:
            return a.getSublot();
        case 3:
            // Milliseconds become a Date; a time of 0 shows as the start of 1970.
            return new Date(a.getStartTime());
        case 4:
            return new Date(a.getFinishTime());
        case 5:
            // Shows the STDF path the file stands for, while column 6 shows the name of the file
            // actually read, less any zip suffix.
            return new File(a.getSourceFile().getStdfFile());
        case 6:
            return FileUtils.getNameWithoutZipSuffix(a.getSourceFile().getSourceFile());
        case 7:
            return a.getPartType();
        case 8:
            return a.getProgram() == null ? null : a.getProgram().getName();
        case 9:
            return a.getNodeName();
        case 10:
            return a.getProgram() == null ? null : a.getProgram().getRevision();
        case 11:
            return a.getPartCount();
        case 12:
            return a.getGoodCount();
        case 13:
            return a.getTestCount();
        case 14:
            return a.getOperator();
        case 15:
            return a.getTesterType();
        case 16:
            return a.getFileSize();
        // Covers column 17, Avg_Test_Time, and any index past it.
        default:
            return a.getAvgTestTime();
        }
    }

    /**
     * A lot insertion from a row of the table; its Program is made through the Program factory
     * from the row's name and revision.
     */
    private static LotInsertion fromRow(ResultSet rs) throws SQLException {
        ActualLotInsertion a = new ActualLotInsertion();
        a.setLot(new Lot(rs.getString(colNames.get(1))));
        a.setSublot(rs.getString(colNames.get(2)));
        a.setStartTime(rs.getLong(colNames.get(3)));
        a.setFinishTime(rs.getLong(colNames.get(4)));
        a.setSourceFile(new DataFile(new File(rs.getString(colNames.get(5)))));
        a.setPartType(rs.getString(colNames.get(7)));
        // Name and revision reach the Program factory as one string joined by '|', e.g. "P1|A" for
        // program P1 at revision A.
        a.setProgram(ModelClassFactory.getFactory(Program.class).create(rs.getString(colNames.get(8)) + "|" + rs.getString(colNames.get(10))));
        a.setNodeName(rs.getString(colNames.get(9)));
        a.setPartCount(rs.getInt(colNames.get(11)));
        a.setGoodCount(rs.getInt(colNames.get(12)));
        a.setTestCount(rs.getInt(colNames.get(13)));
        a.setOperator(rs.getString(colNames.get(14)));
        a.setTesterType(rs.getString(colNames.get(15)));
        a.setFileSize(rs.getLong(colNames.get(16)));
        // getDouble gives 0 for a database null, so a stored null average reads back as 0.
        a.setAvgTestTime(rs.getDouble(colNames.get(17)));
        // Rows from the table carry no parts; with a value already set, getAvgTestTime returns it
        // instead of computing from parts.
        a.setPartResultHolder(null);
        return a;
    }

    /**
     * Replaces the rows with those in the database.
     */
    public void loadFromDb() {
        List<LotInsertion> loaded = new ArrayList<>();
        Connection conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
        // Locks the shared connection so other threads do not interleave statements on it during
        // the read.
        synchronized (conn) {
            try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery("select * from " + TABLE)) {
                while (rs.next()) {
                    loaded.add(fromRow(rs));
                }
            } catch (SQLException se) {
                // Rows read before the error are kept, and the list is still replaced with them.
                logger.warning(se.toString());
            }
        }
        setLotInsertionList(loaded);
    }

    /**
     * Adds a lot insertion's row to the table.
     */
    public static void saveLotInsertion(LotInsertion li) {
        // The model is built only to give insertRows the column names and types; it is not shown.
        LotInsertionTableModel model = new LotInsertionTableModel();
        Object[] row = new Object[colNames.size()];
        for (int col = 0; col < row.length; col++) {
            row[col] = valueOf(li, col);
        }
        try {
            DatabaseOutput output = new DatabaseOutput(DatabaseConnectionManager.getInstance().getCurrentConnection());
            output.insertRows(model, Collections.singletonList(row));
        } catch (SQLException se) {
            logger.warning(se.toString());
        }
    }

    /**
     * Removes the rows of a file from the database.
     */
    public void deleteInDb(File f) {
        Connection conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
        synchronized (conn) {
            // The column name is quoted because it holds a space; rows match on the canonical STDF
            // path, the same form getRowForFile compares.
            try (PreparedStatement ps = conn.prepareStatement("delete from " + TABLE + " where \"Containing File\"=?")) {
                ps.setString(1, new DataFile(f).getStdfFile());
                ps.executeUpdate();
                conn.commit();
            } catch (SQLException se) {
                logger.warning(se.toString());
            }
        }
    }

    /**
     * The row of a file, by its STDF path, or -1.
     */
    public int getRowForFile(File f) {
        // Converting through DataFile makes different spellings of one file, such as
        // "dir/../a.stdf" and "a.stdf", match the same row; the first match wins.
        String path = new DataFile(f).getStdfFile();
        for (int i = 0; i < lotInsertionList.size(); i++) {
            if (path.equals(lotInsertionList.get(i).getSourceFile().getStdfFile())) {
                return i;
            }
        }
        return -1;
    }

    public List<LotInsertion> getLotInsertionList() {
        // Returns the live list, which setLotInsertionList may swap out; ReportRunner copies it
        // before iterating.
        return lotInsertionList;
    }

    public void setLotInsertionList(List<LotInsertion> list) {
        lotInsertionList = list;
        // Checks are kept by row index, so they are cleared lest they land on different insertions
        // in the new list.
        checked.clear();
        fireTableDataChanged();
    }

    @Override
    public LotInsertion getRowUnit(int index) {
        return lotInsertionList.get(index);
    }
}
