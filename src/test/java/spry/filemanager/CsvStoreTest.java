/*
 * Checks that a CSV put in a watched data store is converted to STDF, and that a CSV which cannot
 * be converted is left alone. start() puts the settings under a temporary folder, turns on CSV
 * watching, writes a three-part CSV and adds its folder as a store; the tests then take queued
 * actions off the background processor's list and run them themselves.
 */
package spry.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.TestSupport;
import spry.input.DataFile;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.part.PartInsertion;
import spry.util.NewOptionsManager;
import spry.util.Pair;

class CsvStoreTest {
    @TempDir
    static Path dir;
    static File store;
    static StdfBackgroundProcessor sbp = StdfBackgroundProcessor.getInstance();

    @BeforeAll
    static void start() throws Exception {
        TestSupport.freshSettings(dir);
        // Set before addStores, so the option is already on when the store is added.
        NewOptionsManager.getInstance().setOption(DataStoreList.WATCH_FOR_CSV, Boolean.TRUE);
        store = dir.resolve("store").toFile();
        store.mkdirs();
        // Part 3 has hard bin 7, so only parts 1 and 2 pass; the VDD values 1.5, 2.5 and 3.5
        // average 2.5.
        Files.writeString(new File(store, "wafer.csv").toPath(), "Part_ID,Hard_Bin,VDD,IDD\n1,1,1.5,10\n2,1,2.5,20\n3,7,3.5,30\n");
        new DataStoreList(StdfFileManager.getInstance().getDaoManager()).addStores(List.of(store));
    }

    /** Runs the queued action for the file, once it is queued. */
    private static boolean runQueued(File f) throws InterruptedException {
        // 100 tries 100 ms apart, so it waits about ten seconds before returning false.
        for (int i = 0; i < 100; i++) {
            for (DataStoreAction a : new ArrayList<>(sbp.actionList)) {
                // Matches on the absolute path held in the Pair's second value; looping over a
                // copy lets the match be removed from the list mid-loop.
                if (a.target instanceof Pair && ((Pair<?, ?>) a.target).second.equals(f.getAbsoluteFile())) {
                    sbp.actionList.remove(a);
                    // Queued .stdf actions are only taken off the list, not run.
                    if (!f.getName().endsWith(".stdf")) {
                        a.action.accept(a.target);
                    }
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void csvInStoreBecomesStdf() throws Exception {
        assertTrue(runQueued(new File(store, "wafer.csv")));
        File stdf = new File(store, "generated_stdf/wafer.stdf");
        assertTrue(new File(store, "wafer.csv_processed").exists());
        assertTrue(runQueued(stdf), "the generated STDF is queued for a scan");

        LotInsertion li = DataStoreFactory.getInstance().loadDataFile(new DataFile(stdf), null, null, false, false).getLotInsertions().get(0);
        // The lot id is the CSV's base name.
        assertEquals("wafer", li.getLot().getLotid());
        List<PartInsertion> parts = li.getPartResultHolder().getParts();
        assertEquals(List.of("1", "2", "3"), parts.stream().map(PartInsertion::getPartId).toList());
        assertEquals(List.of(1, 1, 7), parts.stream().map(PartInsertion::getHardBin).toList());
        assertFalse(parts.get(2).isPassed());
        // Tests are numbered by column from 1, so 2L is IDD.
        assertEquals(30.0, parts.get(2).getResults().get(2L));
        assertEquals(2.5, li.getPartResultHolder().getBasicSummaryList().getCombinedSummaries().get(1L).getMean(), 1e-6);
    }

    @Test
    void badCsvIsIgnored() throws Exception {
        File bad = new File(store, "bad.csv");
        // The hard bin "one" is not an integer, so the conversion fails.
        Files.writeString(bad.toPath(), "Part_ID,Hard_Bin,VDD\n1,one,2\n");
        assertTrue(runQueued(bad));
        assertTrue(bad.exists());
        assertFalse(new File(store, "generated_stdf/bad.stdf").exists());
        assertTrue(DataStoreFileList.getInstance().canIgnoreFile(bad));
    }
}
