/*
 * These tests drive the file manager end to end. They build the Swing content without a display
 * and filter its file table through the labelled text fields. They add a folder as a store, wait
 * for the background processor to queue its STDF files, and remove the store again. They also
 * check the rules `FileStore.checkFileInStore` and `DataStoreFileList.addFile` use to decide
 * whether a file must be read. All tests share one temporary settings folder, one `DataStoreList`
 * and the processor singleton, so each test's files have names of their own.
 */
package spry.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.TestSupport;
import spry.input.DataFile;
import spry.model.ActualLotInsertion;
import spry.model.Lot;
import spry.model.tables.LotInsertionTableModel;
import spry.qlc.model.FileStore;
import spry.util.Pair;

class FileManagerTest {
    /**
     * Static, so JUnit makes one folder for the whole class, and the settings, database and store
     * files of every test live in it together.
     */
    @TempDir
    static Path dir;
    static DataStoreList storeList;
    /**
     * The same singleton instance the file manager queues its work on, read directly by `queued()`
     * to see what is waiting.
     */
    static StdfBackgroundProcessor sbp = StdfBackgroundProcessor.getInstance();

    @BeforeAll
    static void start() throws Exception {
        // Settings must point at the temporary folder before the file manager singleton and its
        // DAO manager are first created, since the store list below reads from them.
        TestSupport.freshSettings(dir);
        storeList = new DataStoreList(StdfFileManager.getInstance().getDaoManager());
    }

    /** The files queued for a scan so far. */
    private static List<File> queued() {
        List<File> files = new ArrayList<>();
        // Iterates over a snapshot, because the background thread can add to or take from the live
        // list while this loop runs.
        for (DataStoreAction<?> a : new ArrayList<>(sbp.actionList)) {
            // Only actions whose target is a `Pair` are file scans, and the pair's second item is
            // taken to be the `File`, so any other kind of second item would throw here.
            if (a.target instanceof Pair) {
                files.add((File) ((Pair<?, ?>) a.target).second);
            }
        }
        return files;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, then asserts once more so a
        // condition that never holds fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Collects depth first with each parent before its children, so a label is directly followed
     * by the field placed after it, an order the filter test relies on.
     */
    private static List<Component> all(java.awt.Container c) {
        List<Component> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            found.add(child);
            if (child instanceof java.awt.Container) {
                found.addAll(all((java.awt.Container) child));
            }
        }
        return found;
    }

    @Test
    void windowContentBuildsHeadless() {
        JPanel content = StdfFileManager.makeContent(storeList);
        List<String> buttons = new ArrayList<>();
        int tables = 0;
        for (Component c : all(content)) {
            // Buttons with empty text, such as icon-only ones, are left out so that only the named
            // actions are compared.
            if (c instanceof AbstractButton && !((AbstractButton) c).getText().isEmpty()) {
                buttons.add(((AbstractButton) c).getText());
            }
            tables += c instanceof JTable ? 1 : 0;
        }
        // The list compares in tree order, so exactly these three named buttons must exist and in
        // this order, beside two tables.
        assertEquals(List.of("Add Store", "Remove Store", "Run Report"), buttons);
        assertEquals(2, tables);
    }

    private static ActualLotInsertion row(String lot, int parts, LocalDate start) {
        ActualLotInsertion li = new ActualLotInsertion();
        li.setSourceFile(new DataFile(new File(dir.toFile(), lot + ".stdf")));
        li.setLot(new Lot(lot));
        li.setPartCount(parts);
        // Start time is midnight of the given day in the system zone, in epoch milliseconds, so a
        // date filter for the same day keeps it.
        li.setStartTime(start.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        return li;
    }

    /** Each filter field hides the file table's rows that do not match it. */
    @Test
    void filterFieldsFilterTheFileTable() {
        JPanel content = StdfFileManager.makeContent(storeList);
        storeList.getFileTableModel().setLotInsertionList(List.of(row("LOTA", 3, LocalDate.of(2020, 1, 1)), row("LOTB", 10, LocalDate.of(2024, 6, 1))));
        Map<String, JTextField> fields = new HashMap<>();
        JTable files = null;
        List<Component> components = all(content);
        for (int i = 0; i < components.size(); i++) {
            if (components.get(i) instanceof JLabel) {
                // Assumes every `JLabel` in the content is immediately followed by its
                // `JTextField`; otherwise the cast or the index would fail.
                fields.put(((JLabel) components.get(i)).getText(), (JTextField) components.get(i + 1));
            }
            // Keeps the last table whose model is the store list's file table model, telling it
            // apart from the other table.
            files = components.get(i) instanceof JTable && ((JTable) components.get(i)).getModel() == storeList.getFileTableModel() ? (JTable) components.get(i) : files;
        }
        // "lotb" still matches LOTB, so the lot filter ignores case, and the row count is checked
        // right after `setText` with no wait.
        fields.get("Lot").setText("lotb");
        assertEquals(1, files.getRowCount());
        fields.get("Lot").setText("");
        // With a minimum of 5 parts, LOTA (3) is hidden and LOTB (10) stays, in column 1 of the
        // one row left.
        fields.get("Min Part Count").setText("5");
        assertEquals("LOTB", files.getValueAt(0, 1));
        assertEquals(1, files.getRowCount());
        fields.get("Min Part Count").setText("");
        // "01/3" does not parse as MM/dd/yyyy, so no date filter is applied and both rows remain.
        fields.get("Start_Time (MM/dd/yyyy)").setText("01/3");
        assertEquals(2, files.getRowCount(), "a date that does not parse hides nothing");
        fields.get("Start_Time (MM/dd/yyyy)").setText("01/01/2020");
        // LOTA starts at midnight on 01/01/2020, so the start bound is inclusive; 01/02/2020 then
        // hides LOTA and keeps the 2024 lot.
        assertEquals(2, files.getRowCount());
        fields.get("Start_Time (MM/dd/yyyy)").setText("01/02/2020");
        assertEquals(1, files.getRowCount());
    }

    /** A store is saved, watched and its files queued; removing it takes it and its files out. */
    @Test
    void addAndRemoveStore() throws Exception {
        File store = dir.resolve("store").toFile();
        File sub = new File(store, "sub");
        sub.mkdirs();
        File a = TestSupport.writeLot(new File(store, "a.stdf"));
        File b = TestSupport.writeLot(new File(sub, "b.stdf"));
        Files.writeString(new File(store, "notes.txt").toPath(), "x");
        // The store holds a.stdf at its top level, b.stdf one folder down and notes.txt, which
        // must not be queued.
        storeList.addStores(List.of(store));
        assertEquals(1, storeList.getRowCount());
        assertEquals(List.of(store.getCanonicalFile()), StdfFileManager.getInstance().getDaoManager().getFileStoreDao().getAll().stream().map(FileStore::getStore).toList());
        // A new list built over the same DAO manager reads the store back from the database.
        assertEquals(1, new DataStoreList(StdfFileManager.getInstance().getDaoManager()).getRowCount(), "listed again at the next start");
        // b.stdf sits in a subfolder, so the first sweep of the store walks folders recursively.
        waitFor(() -> queued().contains(a.getAbsoluteFile()) && queued().contains(b.getAbsoluteFile()));
        File c = TestSupport.writeLot(new File(sub, "c.stdf"));
        // c.stdf is written only after the store was added, so only the folder watch can queue it.
        waitFor(() -> queued().contains(c.getAbsoluteFile()));
        // Three means a, b and c each queued once, and notes.txt never.
        assertEquals(3, queued().size());

        // A scanned file of the store, in the database.
        StdfScan.scanFiles(new String[] { a.getPath() }, false, false);
        StdfScanClient.readJsonFile(StdfScan.makeOutputFile(new DataFile(a)), a);
        // Linking the scanned file to the store is what makes it appear in the store list's file
        // table after `reload`.
        StdfFileManager.getInstance().getDaoManager().getFileStoreFileDao().save(new spry.qlc.model.FileStoreFile(new FileStore(store), a));
        storeList.reload();
        assertEquals(1, storeList.getFileTableModel().getRowCount());

        // `removeStore` only queues a priority action; taking it off the list and running it here
        // finishes the removal without depending on the background thread's timing.
        storeList.removeStore(0);
        DataStoreAction<FileStore> remove = (DataStoreAction<FileStore>) sbp.priorityActionList.remove(0);
        remove.action.accept(remove.target);
        assertEquals(0, storeList.getRowCount());
        assertTrue(StdfFileManager.getInstance().getDaoManager().getFileStoreDao().getAll().isEmpty());
        assertEquals(0, storeList.getFileTableModel().getRowCount());
    }

    @Test
    void checkFileInStoreRules() throws Exception {
        FileStore fs = new FileStore(dir.toFile());
        File f = TestSupport.writeLot(dir.resolve("size.stdf").toFile());
        Map<String, Long> have = new HashMap<>();
        // An empty map of known files means the file must be read.
        assertTrue(fs.checkFileInStore(f, have));
        have.put(f.getCanonicalPath(), f.length());
        // The known map is keyed by canonical path; the same length recorded means the file is
        // already read.
        assertFalse(fs.checkFileInStore(f, have));
        have.put(f.getCanonicalPath(), f.length() - 1);
        // A recorded length one byte short of the file's length makes it read again.
        assertTrue(fs.checkFileInStore(f, have), "a file that grew is read again");

        File gz = TestSupport.writeLot(dir.resolve("twin.stdf.gz").toFile());
        // The gzipped file is recorded under its name without ".gz" at the gz file's own length,
        // and that is enough to count it as read.
        have.put("twin.stdf", gz.length());
        assertFalse(fs.checkFileInStore(gz, have));

        File zip = dir.resolve("lots.zip").toFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("in.stdf"));
            z.write(new byte[10]);
        }
        // For a zip, the check looks at its entries: "in.stdf" is not yet known here, so the
        // archive must be read.
        assertTrue(fs.checkFileInStore(zip, have));
        have.put("in.stdf", 10L);
        // Recording the entry's name with the 10 bytes written into it marks the archive as read.
        assertFalse(fs.checkFileInStore(zip, have));

        File ignored = TestSupport.writeLot(dir.resolve("ignored.stdf").toFile());
        DataStoreFileList.getInstance().setIgnoreFile(ignored);
        // A file set as ignored is refused even when nothing is recorded.
        assertFalse(fs.checkFileInStore(ignored, new HashMap<>()));
    }

    @Test
    void addFileGuards() throws Exception {
        DataStoreFileList list = DataStoreFileList.getInstance();
        FileStore fs = new FileStore(dir.toFile());
        // A folder is never added as a file.
        assertFalse(list.addFile(dir.toFile(), fs));
        File bad = dir.resolve("bad.stdf").toFile();
        list.setIgnoreFile(bad);
        // The ignored file is refused before any check that it exists, since bad.stdf is never
        // written.
        assertFalse(list.addFile(bad, fs));
        assertTrue(list.canIgnoreFile(bad));

        File known = TestSupport.writeLot(dir.resolve("known.stdf").toFile());
        // A new file that is neither ignored nor in the database cannot be ignored.
        assertFalse(list.canIgnoreFile(known));
        StdfScan.scanFiles(new String[] { known.getPath() }, false, false);
        StdfScanClient.readJsonFile(StdfScan.makeOutputFile(new DataFile(known)), known);
        list.reload();
        // Only after the scan has loaded it and the list has reloaded does the known file count as
        // present.
        assertTrue(list.canIgnoreFile(known));
        assertFalse(list.addFile(known, fs));

        // A new file goes to the scan subprocess, which the licence check refuses.
        File refused = TestSupport.writeLot(dir.resolve("refused.stdf").toFile());
        // `addFile` returns true once the file is handed on, even though nothing from it reaches
        // the database.
        assertTrue(list.addFile(refused, fs));
        // After the refused attempt the file is counted as ignorable, so it is not offered again,
        // yet it has no row in the table.
        assertTrue(list.canIgnoreFile(refused));
        LotInsertionTableModel model = list.getFileTableModel();
        assertEquals(-1, model.getRowForFile(refused));
    }
}
