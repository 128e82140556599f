package spry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;

import spry.filemanager.ReportRunner;
import spry.output.DatabaseConnectionManager;
import spry.stdf.converter.StdfWriter;

/**
 * Settings and data for tests.
 */
public class TestSupport {

    /**
     * Clears the program's settings and puts its database, JSON and reports under dir.
     */
    public static void freshSettings(Path dir) throws Exception {
        // Every spry.* package node sits under /spry, so this removes all of the program's
        // settings.
        Preferences.userRoot().node("spry").removeNode();
        Preferences.userNodeForPackage(DatabaseConnectionManager.class).put("DatabaseLoc", dir.resolve("qc.db").toString());
        Preferences reports = Preferences.userNodeForPackage(ReportRunner.class);
        reports.put("jsonDir", dir.resolve("new/json").toString());
        reports.put("reportDir", dir.resolve("reports").toString());
        // The flush lets a scan subprocess see these settings.
        Preferences.userRoot().flush();
    }

    /**
     * Writes an STDF file of lot LOT1, program PROG rev A: four parts on sites 1 and 2 with
     * tests 100 (VDD: 1, 2, 3, 4) and 200 (IDD: 10, 20, 30, 40); the last part fails to bin 5;
     * test times 100 to 130 ms. Its all-site TSRs say 40 executions of each test.
     */
    public static File writeLot(File f) throws Exception {
        // A name ending in .gz is written gzip-compressed.
        try (OutputStream out = f.getName().endsWith(".gz") ? new GZIPOutputStream(new FileOutputStream(f)) : new FileOutputStream(f)) {
            StdfWriter w = new StdfWriter(out);
            w.write("FAR", 2, 4);
            w.write("MIR", 1700000000L, 1700000000L, 1, "P", " ", " ", 0, " ", "LOT1", "PT1", "node1", "tester1", "PROG", "A", "S1", "op");
            for (int i = 0; i < 4; i++) {
                // Parts 0 and 2 are on site 1, and parts 1 and 3 on site 2.
                int site = i % 2 + 1;
                int bin = i == 3 ? 5 : 1;
                w.write("PIR", 1, site);
                w.write("PTR", 100, 1, site, 0, 0, i + 1.0, "VDD");
                w.write("PTR", 200, 1, site, 0, 0, (i + 1) * 10.0, "IDD");
                // Test times are 100, 110, 120 and 130 ms.
                w.write("PRR", 1, site, bin == 1 ? 0 : 8, 2, bin, bin, 0, 0, 100 + 10 * i, "P" + i);
            }
            // The counts and sums here differ from the four parts, whose VDD sum is 10, so a value
            // read from a TSR can be told apart from one computed from the parts.
            w.write("TSR", 255, 0, "P", 100, 40, 0, 0, "VDD", "", "", 0, 0, 0.5, 4.5, 100.0, 0);
            w.write("TSR", 255, 0, "P", 200, 40, 0, 0, "IDD", "", "", 0, 0, 5, 45, 1000.0, 0);
            w.write("MRR", 1700000600L);
        }
        return f;
    }
}
