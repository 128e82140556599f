/*
 * These tests cover the DAOs over the shared test database. They save, find and delete stores,
 * store files and programs, and they check that deleting a store cascades to its files, lot
 * insertions and statistics. They also check program purging, report and data file records, and
 * the update rules of `runUpdate` and `DatabaseOutput.addMissingColumns`. Both tests use one
 * database set up from fresh settings, so tables and rows made by one test stay for the other.
 */
package spry.qlc.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.collect.ImmutableList;

import spry.TestSupport;
import spry.input.DataFile;
import spry.model.ActualLotInsertion;
import spry.model.BasicSummary;
import spry.model.Lot;
import spry.model.ModelClassFactory;
import spry.model.Program;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.qlc.model.FileStore;
import spry.qlc.model.FileStoreFile;

class DaoTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void settings() throws Exception {
        TestSupport.freshSettings(dir);
    }

    /**
     * Runs a query that yields one number and returns the first column of its first row.
     */
    private static int count(String query) throws SQLException {
        try (Statement s = DatabaseConnectionManager.getInstance().getCurrentConnection().createStatement(); ResultSet rs = s.executeQuery(query)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static void saveLotInsertion(File f, String program) {
        ActualLotInsertion li = new ActualLotInsertion();
        li.setSourceFile(new DataFile(f));
        li.setLot(new Lot("L1"));
        // The program string is split into name and revision, so "PROG" has no revision and
        // "PROG|2" has revision 2.
        li.setProgram(Program.makeFromConcatenatedValues(program));
        LotInsertionTableModel.saveLotInsertion(li);
        StatSummaryTableModel stm = new StatSummaryTableModel(true);
        // One summary for test 1 named "t", keyed by the file's STDF name, gives the store delete
        // below a statistics row to remove.
        stm.setSummaries(List.of(new BasicSummary<>(1, "t")), new DataFile(f).getStdfFile());
        stm.saveToDb();
    }

    @Test
    void storesFilesAndProgramsAreSavedFoundAndDeleted() throws Exception {
        // A fresh manager, not the file manager's, so its tables are created here first.
        DaoSingletonManager daos = new DaoSingletonManager();
        // The store file table as the DAO makes it.
        daos.getFileStoreFileDao().createTable();
        FileStoreDao stores = daos.getFileStoreDao();
        stores.createTable();
        File storeDir = dir.resolve("store").toFile();
        FileStore store = new FileStore(storeDir);
        stores.save(store);
        // The store is saved and read back as its canonical folder.
        assertEquals(List.of(storeDir.getCanonicalFile()), stores.getAll().stream().map(FileStore::getStore).toList());

        // A store file saved twice gives false the second time.
        File f = new File(storeDir, "a.stdf");
        assertTrue(daos.getFileStoreFileDao().save(new FileStoreFile(store, f)));
        assertFalse(daos.getFileStoreFileDao().save(new FileStoreFile(store, f)));
        assertEquals(1, daos.getFileStoreFileDao().getAll().size());

        // A program is saved once however often it is saved, and found by name.
        ProgramDao programs = daos.getProgramDao();
        Program p = new Program("PROG", "1");
        programs.save(p);
        // A second program with the same name and revision adds no row, and the factory finds the
        // saved program by name with the same id.
        programs.save(new Program("PROG", "1"));
        assertEquals(1, programs.get("PROG").size());
        assertEquals(p.getId(), programs.get("PROG").get(0).getId());
        assertEquals(p.getId(), ModelClassFactory.getFactory(Program.class).create("PROG").getId());
        // A name the database lacks is made from the concatenated form, with "2" after the pipe
        // taken as the revision.
        assertEquals("2", ModelClassFactory.getFactory(Program.class).create("NEW|2").getRevision());

        // Deleting the store takes its files, lot insertions and statistics.
        saveLotInsertion(f, "PROG");
        assertEquals(1, count("select count(*) from StatSummaryTableModel"));
        // One delete on the store leaves no row in the file, lot insertion or statistics tables.
        stores.delete(store);
        assertTrue(stores.getAll().isEmpty());
        assertEquals(0, count("select count(*) from datastorefile"));
        assertEquals(0, count("select count(*) from LotInsertionTableModel"));
        assertEquals(0, count("select count(*) from StatSummaryTableModel"));

        // Programs no lot insertion names are purged.
        saveLotInsertion(f, "PROG");
        // "NEW", made by the factory and named by no lot insertion, is purged; "PROG" is named by
        // the new lot insertion and stays.
        programs.deleteOldPrograms();
        assertEquals(1, programs.get("PROG").size());
        assertTrue(programs.get("NEW").isEmpty());

        // Each row loaded back shows its own program's revision.
        saveLotInsertion(new File(storeDir, "b.stdf"), "PROG|2");
        LotInsertionTableModel model = new LotInsertionTableModel();
        model.loadFromDb();
        // The row for "PROG" shows an empty revision and the row for "PROG|2" shows "2", so each
        // row is joined to its own program.
        assertEquals(List.of("", "2"), List.of(model.getValueAt(0, 10), model.getValueAt(1, 10)));

        GeneratedReportDao reports = new GeneratedReportDao();
        reports.save(new File("/x/yield_L1.png"));
        // Reports are found by file name only: a save under /x is found when asked for under
        // /elsewhere.
        assertTrue(reports.get(new File("/elsewhere/yield_L1.png")).isPresent());
        assertFalse(reports.get(new File("other.png")).isPresent());

        DataFileDao dataFiles = new DataFileDao();
        dataFiles.createTable();
        DataFile df = new DataFile(f, "a.stdf");
        dataFiles.save(df);
        // The STDF name given to the `DataFile` is stored and read back.
        assertEquals("a.stdf", dataFiles.getAll().get(0).getStdfFile());
        dataFiles.delete(df);
        assertTrue(dataFiles.getAll().isEmpty());
    }

    @Test
    void updateRules() throws Exception {
        FileStoreDao dao = new FileStoreDao();
        // The second insert breaks the primary key, yet no exception escapes and one row remains,
        // so a duplicate key is passed over.
        dao.runUpdate(ImmutableList.of("create table u (x varchar primary key)", "insert into u values('dup')", "insert into u values('dup')"));
        assertEquals(1, count("select count(*) from u"));
        // An error of any other kind, such as a missing table, is thrown as `DaoException`.
        assertThrows(DaoException.class, () -> dao.runUpdate(ImmutableList.of("insert into no_such_table values(1)")));

        DatabaseOutput output = new DatabaseOutput(DatabaseConnectionManager.getInstance().getCurrentConnection());
        // The first call creates "cols" with column a, and the second adds only b, typed integer
        // from the map.
        output.addMissingColumns(List.of("a"), "cols", null);
        output.addMissingColumns(List.of("a", "b"), "cols", Map.of("b", "integer"));
        // The count only works if b exists, and it is 0 because the table has no rows.
        assertEquals(0, count("select count(b) from cols"));
    }
}
