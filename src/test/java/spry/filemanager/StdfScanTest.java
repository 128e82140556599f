/*
 * These tests drive `StdfScan` and `StdfScanClient`. A scan turns plain, gzipped and zipped STDF
 * into a JSON file, which the client then loads into the database. The rows are checked through a
 * `LotInsertionTableModel` loaded from the database, and the statistics through direct SQL. The
 * tests also cover a full read that keeps part results, scans with sub-lot reports set, a non-STDF
 * input and the refused subprocess. The settings and file manager singleton are set up once, so
 * the database and reports folder are shared by all tests.
 */
package spry.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.TestSupport;
import spry.input.DataFile;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.tables.LotInsertionTableModel;
import spry.output.DatabaseConnectionManager;

class StdfScanTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void settings() throws Exception {
        TestSupport.freshSettings(dir);
        StdfFileManager.getInstance();
    }

    private static File jsonFor(File f) {
        return StdfScan.makeOutputFile(new DataFile(f));
    }

    /**
     * Builds one "number name count value value value;" string per statistics row of the file,
     * ordered by test number, from columns 2 to 7.
     */
    private static String stats(String file) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Statement s = DatabaseConnectionManager.getInstance().getCurrentConnection().createStatement();
                ResultSet rs = s.executeQuery("select * from StatSummaryTableModel where File='" + file + "' order by Test_Number")) {
            while (rs.next()) {
                sb.append(String.format("%d %s %d %.1f %.1f %.1f;", rs.getLong(2), rs.getString(3), rs.getLong(4), rs.getDouble(5), rs.getDouble(6), rs.getDouble(7)));
            }
        }
        return sb.toString();
    }

    /** The scan: STDF, plain, gzipped and zipped, to JSON (its folder's parent missing) and into the database. */
    @Test
    void scansIntoDatabase() throws Exception {
        File plain = TestSupport.writeLot(dir.resolve("lot1.stdf").toFile());
        File gz = TestSupport.writeLot(dir.resolve("lot2.stdf.gz").toFile());
        assertTrue(StdfScan.scanFiles(new String[] { plain.getPath() }, false, false));
        // Only this scan passes true as the third argument, and its statistics below come out
        // different.
        assertTrue(StdfScan.scanFiles(new String[] { gz.getPath() }, false, true));
        StdfScanClient.readJsonFile(jsonFor(plain), plain);
        StdfScanClient.readJsonFile(jsonFor(gz), gz);
        File zip = dir.resolve("lot3.stdf.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lot3.stdf"));
            Files.copy(plain.toPath(), out);
        }
        assertTrue(StdfScan.scanFiles(new String[] { zip.getPath() }, false, false));
        StdfScanClient.readJsonFile(jsonFor(zip), zip);
        // The JSON file no longer exists once it has been read in.
        assertFalse(jsonFor(plain).exists());

        LotInsertionTableModel model = new LotInsertionTableModel();
        model.loadFromDb();
        int row = model.getRowForFile(plain);
        assertEquals("LOT1", model.getValueAt(row, 1));
        assertEquals("S1", model.getValueAt(row, 2));
        assertEquals(new Date(1700000000000L), model.getValueAt(row, 3));
        assertEquals(new Date(1700000600000L), model.getValueAt(row, 4));
        // Column 5 holds the canonical file and column 6 the STDF name.
        assertEquals(plain.getCanonicalFile(), model.getValueAt(row, 5));
        assertEquals("lot1.stdf", model.getValueAt(row, 6));
        assertEquals("PROG", model.getValueAt(row, 8));
        assertEquals(4, model.getValueAt(row, 11));
        assertEquals(3, model.getValueAt(row, 12));
        assertEquals(2, model.getValueAt(row, 13));
        assertEquals(plain.length(), model.getValueAt(row, 16));
        assertEquals(115.0, model.getValueAt(row, 17));
        // For the gzipped file the STDF name drops ".gz": "lot2.stdf.gz" shows as "lot2.stdf".
        assertEquals("lot2.stdf", model.getValueAt(model.getRowForFile(gz), 6));
        // Columns that depend on the file itself, such as 5, 6 and 16, are skipped; the zipped
        // copy of lot1 must match in every other column checked.
        for (int col : new int[] { 1, 2, 3, 4, 8, 10, 11, 12, 13, 17 }) {
            assertEquals(model.getValueAt(row, col), model.getValueAt(model.getRowForFile(zip), col), "zipped, column " + col);
        }
        // The Program comes from the program table through the factory, with its id.
        assertEquals("A", model.getRowUnit(row).getProgram().getRevision());
        assertTrue(model.getRowUnit(row).getProgram().getId() != null);

        // Without -allstats from the TSRs; with it from the PTR results.
        assertEquals("100 VDD 40 2.5 0.5 4.5;200 IDD 40 25.0 5.0 45.0;", stats(plain.getAbsolutePath()));
        // Counts of 40 against 4, and a smaller min/max spread, show that the two scans took their
        // statistics from different records.
        assertEquals("100 VDD 4 2.5 1.0 4.0;200 IDD 4 25.0 10.0 40.0;", stats(gz.getAbsolutePath()));
    }

    @Test
    void fullReadKeepsParts() throws Exception {
        File plain = TestSupport.writeLot(dir.resolve("full.stdf").toFile());
        // The two nulls and false flags ask for a direct read, with no scan in between, and the
        // part results are kept.
        List<LotInsertion> lis = DataStoreFactory.getInstance().loadDataFile(new DataFile(plain), null, null, false, false).getLotInsertions();
        assertEquals("LOT1", lis.get(0).getLot().getLotid());
        // The four parts stay in memory; the fourth holds 40.0 for test 200.
        assertEquals(4, lis.get(0).getPartResultHolder().getParts().size());
        assertEquals(40.0, lis.get(0).getPartResultHolder().getParts().get(3).getResults().get(200L));
        assertEquals(115.0, lis.get(0).getAvgTestTime());
    }

    /** With sub-lot reports set, the scan reads the whole file and exports the same lot insertion. */
    @Test
    void subLotReportsReadWholeFile() throws Exception {
        // A sub-lot report name in the report runner's preferences makes the scan read whole
        // files; it is removed in `finally` so later tests run without it.
        java.util.prefs.Preferences.userNodeForPackage(ReportRunner.class).put("subLotReports", "sub");
        File f = TestSupport.writeLot(dir.resolve("whole.stdf").toFile());
        try {
            assertTrue(StdfScan.scanFiles(new String[] { f.getPath() }, false, false));
        } finally {
            java.util.prefs.Preferences.userNodeForPackage(ReportRunner.class).remove("subLotReports");
        }
        // The JSON then holds the full part list, here the first part with its results for tests
        // 100 and 200.
        assertTrue(Files.readString(jsonFor(f).toPath()).contains("\"parts\":[[1,1,\"P0\",1,1,true,100,{\"100\":1.0,\"200\":10.0}]"));
        StdfScanClient.readJsonFile(jsonFor(f), f);
        LotInsertionTableModel model = new LotInsertionTableModel();
        model.loadFromDb();
        assertEquals(3, model.getValueAt(model.getRowForFile(f), 12));
        // The scan drew the sub-lot report of the file's lot, and draws none once it is not set.
        File png = dir.resolve("reports/sub_LOT1.png").toFile();
        // A successful delete proves the scan drew the report, named by report and lot.
        assertTrue(png.delete());
        assertTrue(StdfScan.scanFiles(new String[] { f.getPath() }, false, false));
        // The same scan with the preference cleared leaves no new report.
        assertFalse(png.exists());
    }

    @Test
    void notStdfFails() throws Exception {
        File text = dir.resolve("notes.stdf").toFile();
        Files.writeString(text.toPath(), "not an stdf file");
        // Text that is not STDF makes the scan return false instead of throwing.
        assertFalse(StdfScan.scanFiles(new String[] { text.getPath() }, false, false));
    }

    /** The subprocess is refused by the licence check, so nothing is loaded. */
    @Test
    void subprocessIsRefused() throws Exception {
        File f = TestSupport.writeLot(dir.resolve("refused.stdf").toFile());
        // Returns false, and the file gets no row in the database.
        assertFalse(StdfScanClient.readInSubProcess(List.of(f)));
        LotInsertionTableModel model = new LotInsertionTableModel();
        model.loadFromDb();
        assertEquals(-1, model.getRowForFile(f));
    }
}
