/*
 * These tests cover report output. The chart runner draws a yield bar per input file, and the bars
 * are measured by scanning the saved PNG for the bar colour. The subprocess report route writes
 * nothing. `runReports` records a generated report only when one is made, and `cleanLot` turns a
 * lot or file name into a file-name-safe part. All tests share one temporary settings folder,
 * under which reports land in "reports".
 */
package spry.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.TestSupport;
import spry.input.DataFile;
import spry.model.ActualLotInsertion;
import spry.model.Lot;
import spry.model.tables.LotInsertionTableModel;
import spry.qlc.dao.GeneratedReportDao;
import spry.stdf.converter.ChartRunner;
import spry.stdf.converter.StdfWriter;

class ReportTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void settings() throws Exception {
        TestSupport.freshSettings(dir);
    }

    /** Height of the bar drawn at x, in pixels. */
    private static int barHeight(BufferedImage image, int x) {
        // Scans the column from y=40 down to y=340 for the first pixel of the bar colour and
        // returns the distance to 340. For example, a first bar pixel at y=115 gives 225, and a
        // column with no bar reaches 340 and gives 0.
        int y = 40;
        while (y < 340 && image.getRGB(x, y) != 0xff4682b4) {
            y++;
        }
        return 340 - y;
    }

    @Test
    void chartRunnerDrawsYieldPerFile() throws Exception {
        File threeOfFour = TestSupport.writeLot(dir.resolve("a.stdf").toFile());
        File half = dir.resolve("b.stdf").toFile();
        try (FileOutputStream out = new FileOutputStream(half)) {
            StdfWriter w = new StdfWriter(out);
            w.write("FAR", 2, 4);
            // Two parts are written: the first with part flag 0, a pass, and the second with flag
            // 8, the STDF fail bit, so this file yields one of two.
            w.write("PRR", 1, 1, 0, 0, 1, 1);
            w.write("PRR", 1, 1, 8, 0, 2, 2);
        }
        Path list = dir.resolve("list.txt");
        Files.write(list, List.of(threeOfFour.getPath(), half.getPath()));
        // The file list is read one path per line, and the chart is written as "yield.png" under
        // the reports folder of the current settings.
        ChartRunner.processCommandLine(new String[] { "-report", "yield", "-inputfiles", list.toString() }, -247);
        BufferedImage image = ImageIO.read(dir.resolve("reports/yield.png").toFile());
        // Over the 300-pixel range between 40 and 340, 225 is three quarters and 150 is one half;
        // x=290 lies past the two files' bars.
        assertEquals(225, barHeight(image, 50));
        assertEquals(150, barHeight(image, 170));
        assertEquals(0, barHeight(image, 290));
    }

    @Test
    void subprocessIsRefusedAndWritesNothing() throws Exception {
        File f = TestSupport.writeLot(dir.resolve("c.stdf").toFile());
        // Returns false, and no PNG is left in the reports folder.
        assertFalse(QLCChartRunner.makeInSubProcess(List.of(new DataFile(f)), "refused"));
        assertFalse(dir.resolve("reports/refused.png").toFile().exists());
    }

    @Test
    void runReportsRecordsOnlyWhatWasMade() throws Exception {
        // Called for the singleton's setup, which the report runner and its DAO rely on.
        StdfFileManager.getInstance();
        LotInsertionTableModel model = new LotInsertionTableModel();
        ActualLotInsertion li = new ActualLotInsertion();
        li.setSourceFile(new DataFile(TestSupport.writeLot(dir.resolve("d.stdf").toFile())));
        li.setLot(new Lot("L/1"));
        model.setLotInsertionList(List.of(li));
        ReportRunner rr = ReportRunner.getReportRunner();
        // Without report names set, no report is run, so the count is 0.
        assertEquals(0, rr.runReports(model));
        // Stored in the same preference node and key that `ReportRunner` reads its lot report
        // names from.
        Preferences.userNodeForPackage(ReportRunner.class).put("lotReports", "yield, bins");
        assertEquals(0, rr.runReports(model));
        // Even with names set, nothing is drawn here, so no row exists for the cleaned name
        // "yield_L_1.png".
        assertFalse(new GeneratedReportDao().get(new File("yield_L_1.png")).isPresent());
    }

    @Test
    void cleanLotIsFileNameSafe() {
        DataFile f = new DataFile(new File("/x/lot 7.stdf"));
        // The slash and the space both become underscores.
        assertEquals("A_B_1", ReportRunner.getReportRunner().cleanLot(f, "A/B 1"));
        // With no lot, the file name without its extension is used, so "lot 7.stdf" gives "lot_7".
        assertEquals("lot_7", ReportRunner.getReportRunner().cleanLot(f, null));
    }
}
