package spry.filemanager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import spry.input.DataFile;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.test.TestFilter;
import spry.model.tables.LotInsertionTableModel;
import spry.qlc.dao.GeneratedReportDao;
import spry.stdf.converter.ChartRunner;
import spry.util.FileUtils;

/**
 * Runs the reports named in the settings: lot reports (lotReports) over the files of each lot in
 * the file table, and sub-lot reports (subLotReports) on each file as it is scanned. Report names
 * are comma-separated, and reports are written to reportDir.
 */
public class ReportRunner {
    /**
     * Made eagerly when the class loads; every caller shares this one runner.
     */
    private static ReportRunner instance = new ReportRunner();
    /**
     * Keeps no test number, so a read given this filter keeps no test results.
     */
    public static final TestFilter keepNoTestsFilter = testNumber -> false;
    private Preferences prefs = Preferences.userNodeForPackage(ReportRunner.class);
    private Logger logger = Logger.getLogger("spry.filemanager");
    private GeneratedReportDao generatedReportDao;

    public static ReportRunner getReportRunner() {
        return instance;
    }

    private List<String> getReports(String key) {
        // Names are trimmed and empty entries dropped, so " a , b," gives [a, b].
        return Arrays.stream(prefs.get(key, "").split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    public File getReportDir() {
        // Read on each call, so a changed setting takes effect at once; by default it is the
        // qc/reports folder under the user's home.
        return new File(prefs.get("reportDir", System.getProperty("user.home") + File.separator + "qc" + File.separator + "reports"));
    }

    public List<String> getSubLotLevelReports() {
        return getReports("subLotReports");
    }

    /**
     * The lot id made safe for a file name; the file's base name when there is no lot.
     */
    public String cleanLot(DataFile f, String lot) {
        String name = lot == null ? FileUtils.getBaseName(f.getSourceFile()) : lot;
        // Anything but letters, digits, '.', '_' and '-' becomes '_', so "L12/3 A" gives
        // "L12_3_A".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Makes each lot report for each lot of the table that has not had it made yet, each in a
     * subprocess, and records those made.
     * 
     * @return how many reports were made
     */
    public int runReports(LotInsertionTableModel model) {
        List<String> reports = getReports("lotReports");
        // Returning early here means the DAO is never built when no lot reports are set.
        if (reports.isEmpty()) {
            return 0;
        }
        if (generatedReportDao == null) {
            // Built lazily on the first run that has reports to make.
            generatedReportDao = new GeneratedReportDao();
        }
        Map<String, List<DataFile>> lots = new LinkedHashMap<>();
        // Iterates a copy, so a change to the table's list during grouping does not disturb the
        // loop.
        for (LotInsertion li : new ArrayList<>(model.getLotInsertionList())) {
            String lot = li.getLot() == null ? null : li.getLot().getLotid();
            // Rows are grouped by cleaned lot name, in table order; two lots that clean to the
            // same name share one report, and rows with no lot group under their file's base name.
            lots.computeIfAbsent(cleanLot(li.getSourceFile(), lot), l -> new ArrayList<>()).add(li.getSourceFile());
        }
        int made = 0;
        for (String report : reports) {
            for (Map.Entry<String, List<DataFile>> lot : lots.entrySet()) {
                String name = report + "_" + lot.getKey();
                File png = new File(getReportDir(), name + ".png");
                // The PNG path is the record of a made report, so a report already recorded is
                // skipped even if its lot has gained files since.
                if (generatedReportDao.get(png).isPresent()) {
                    continue;
                }
                try {
                    // Recorded only when the subprocess reports success, so a failed report is
                    // tried again on the next run.
                    if (QLCChartRunner.makeInSubProcess(lot.getValue(), name)) {
                        generatedReportDao.save(png);
                        made++;
                    }
                } catch (Exception e) {
                    // One report's failure is logged and the remaining reports and lots still run.
                    logger.warning(e.toString() + " making " + name);
                }
            }
        }
        return made;
    }

    /**
     * Draws each sub-lot report of a fully read file in this process.
     */
    public void makeSubLotReports(String lot, DataFile f, long modified, RecordBasedDataStore ds) {
        // Each report is drawn as report_lot; a failure is logged per report, so one does not stop
        // the others.
        for (String report : getSubLotLevelReports()) {
            try {
                ChartRunner.drawYieldChart(report + "_" + lot, ds.getLotInsertions());
            } catch (Exception e) {
                logger.warning(e.toString() + " making " + report + " for " + f);
            }
        }
    }
}
