/*
 * These tests run against a local S3 service served by `S3Proxy` from a folder. The folder holds
 * one bucket with two STDF files, plain and gzipped, and a text file. They check that only the
 * STDF keys are listed and that `AwsS3Utils.main` prints them. They also check that objects scan
 * to JSON like local files, and that adding the bucket as a store queues only the object the
 * database does not yet hold.
 */
package spry.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.gaul.s3proxy.S3Proxy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.TestSupport;
import spry.input.DataFile;
import spry.qlc.model.FileStore;
import spry.qlc.model.FileStoreFile;
import spry.qlc.utils.AwsS3Utils;
import spry.stubs.S3StandIn;
import spry.util.Pair;

class S3StoreTest {
    @TempDir
    static Path dir;
    static S3Proxy proxy;
    /**
     * A `File` that stands for the bucket, so S3 objects can be named as its children and go
     * through the same scan and store code as local files.
     */
    static File bucket = AwsS3Utils.makeFileRepresentingBucket("sample-bucket", "eu-west-2");

    @BeforeAll
    static void start() throws Exception {
        TestSupport.freshSettings(dir);
        File served = dir.resolve("s3/sample-bucket").toFile();
        served.mkdirs();
        TestSupport.writeLot(new File(served, "a.stdf"));
        TestSupport.writeLot(new File(served, "b.stdf.gz"));
        Files.writeString(new File(served, "notes.txt").toPath(), "not stdf");
        // The proxy serves the "s3" folder, so each subfolder is a bucket; it is started once for
        // the class and stopped after all tests.
        proxy = S3StandIn.start(dir.resolve("s3").toFile());
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.stop();
    }

    @Test
    void listsAndReadsTheBucket() {
        List<String> keys = AwsS3Utils.listFiles(AwsS3Utils.connect("eu-west-2"), "sample-bucket").stream().map(p -> p.second).sorted().toList();
        // Each listed `Pair` carries the key as its second item; notes.txt is not listed, and
        // sorting makes the order fixed.
        assertEquals(List.of("a.stdf", "b.stdf.gz"), keys);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // `main` prints to standard output, so output is captured here and restored in `finally`
        // even if `main` throws.
        System.setOut(new PrintStream(printed));
        try {
            AwsS3Utils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("Target: sample-bucket a.stdf"));
    }

    /** Objects are scanned from S3; a store queues those not yet in the database at their size. */
    @Test
    void scansObjectsAndQueuesNewOnes() throws Exception {
        File a = new File(bucket, "a.stdf");
        File b = new File(bucket, "b.stdf.gz");
        assertTrue(StdfScan.scanFiles(new String[] { a.getPath() }, false, false));
        assertTrue(StdfScan.scanFiles(new String[] { b.getPath() }, false, false));
        File json = StdfScan.makeOutputFile(new DataFile(a));
        // Both objects produce JSON, but only a's is read into the database.
        assertTrue(StdfScan.makeOutputFile(new DataFile(b)).exists());
        StdfScanClient.readJsonFile(json, a);

        DataStoreList storeList = new DataStoreList(StdfFileManager.getInstance().getDaoManager());
        // Linking a to the bucket store marks it as held, so the store should queue b only.
        StdfFileManager.getInstance().getDaoManager().getFileStoreFileDao().save(new FileStoreFile(new FileStore(bucket), a));
        assertEquals("LOT1", storeList.getFileTableModel().getRowUnit(0).getLot().getLotid());
        storeList.addStores(List.of(bucket));
        List<Object> queued = new ArrayList<>();
        // Polls for up to about ten seconds and stops once any scan action has been collected; all
        // scan targets present at that moment are kept.
        for (int i = 0; i < 100 && queued.isEmpty(); i++) {
            Thread.sleep(100);
            StdfBackgroundProcessor.getInstance().actionList.stream().filter(action -> action.target instanceof Pair)
                    .forEach(action -> queued.add(((Pair<?, ?>) action.target).second));
        }
        // Exactly b, so a, already in the database, was skipped and the text object was never
        // queued.
        assertEquals(List.of(b), queued);
    }
}
