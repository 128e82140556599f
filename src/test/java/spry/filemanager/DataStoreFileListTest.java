/*
 * Checks how the table of stored files follows the database after a reload. Each file is the same
 * four-part TestSupport lot, scanned to JSON and read back, so it gains a row. One test replaces a
 * deleted file with a new one; the other checks that a sibling folder whose name only starts with
 * the store's name is not treated as inside the store.
 */
package spry.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.collect.TreeMultimap;

import spry.TestSupport;
import spry.input.DataFile;
import spry.qlc.model.FileStore;

class DataStoreFileListTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.freshSettings(dir);
        StdfFileManager.getInstance();
    }

    private static File scanned(String path) throws Exception {
        File f = dir.resolve(path).toFile();
        f.getParentFile().mkdirs();
        TestSupport.writeLot(f);
        StdfScan.scanFiles(new String[] { f.getPath() }, false, false);
        StdfScanClient.readJsonFile(StdfScan.makeOutputFile(new DataFile(f)), f);
        return f;
    }

    @Test
    void reloadRefreshesWhenAFileIsReplaced() throws Exception {
        DataStoreFileList list = DataStoreFileList.getInstance();
        scanned("r/one.stdf");
        File two = scanned("r/two.stdf");
        list.reload();
        assertEquals(2, list.getFileTableModel().getRowCount());
        // Removed from the database, so after the next reload three should take its place and the
        // count stay at 2.
        list.getFileTableModel().deleteInDb(two);
        File three = scanned("r/three.stdf");
        list.reload();
        assertEquals(2, list.getFileTableModel().getRowCount());
        assertTrue(list.getFileTableModel().getRowForFile(three) >= 0);
    }

    @Test
    void storeDoesNotClaimASiblingWithALongerName() throws Exception {
        DataStoreFileList list = DataStoreFileList.getInstance();
        scanned("a/in.stdf");
        scanned("ab/out.stdf");
        list.reload();
        StdfBackgroundProcessor sbp = StdfBackgroundProcessor.getInstance();
        int before = sbp.actionList.size();
        // dir/ab begins with the text dir/a, so this count holds only if store membership is
        // matched by whole folder, not by string prefix.
        list.removeDeletedFiles(List.of(new FileStore(dir.resolve("a").toFile())), TreeMultimap.create());
        // Every row but a/in.stdf is outside the store and queued for deletion.
        assertEquals(before + list.getFileTableModel().getRowCount() - 1, sbp.actionList.size());
    }
}
