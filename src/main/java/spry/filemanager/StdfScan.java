package spry.filemanager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import lombok.SneakyThrows;
import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.model.BasicSummaryList;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.test.TestFilter;
import spry.output.DatabaseConnectionManager;
import spry.output.JsonExport;
import spry.stdf.StdfSummarizer;
import spry.stdf.converter.FormatConverters;
import spry.ui.pro.chart.TestSelectionManager;
import spry.util.NewOptionsManager;

/**
 * This class reads an STDF file in a separate process to produce the summary records.
 * 
 */
class StdfScan {

  static Logger logger = Logger.getLogger("spry.filemanager");

  boolean finishedReading = false;

  /**
   * Creates a scanner with the format converters initialized
   */
  public StdfScan() {
    init();
  }

  /**
   * Initializes the format converters.
   */
  private void init() {
    FormatConverters.getInstance(); // initialize
  }

  /**
   * Reads the summary records of a data file and writes them to its JSON output file.
   * 
   * @param f the data file to load
   * @return true if successful, otherwise false
   */
  @SuppressWarnings("static-method")
  private boolean readLightweight(DataFile f, boolean includeTests, boolean calcAllStats) {
    File outputFile = makeOutputFile(f);
    StdfSummarizer summarizer = new StdfSummarizer(outputFile, calcAllStats);
    return DataFileIterator.readOneFile(f, summarizer);
  }

  /**
   * Reads an entire data file into a record-based DS and exports its lot insertions to the JSON output file
   * 
   * @param f the data file
   * @param testFilter filter for selected tests
   * @param includeTests whether to run the sub-lot reports
   * @param reports list of reports to run
   * @return true if successful, otherwise false
   */
  @SneakyThrows
  @SuppressWarnings("boxing")
  private boolean readAsDs(DataFile f, TestFilter testFilter, boolean includeTests, Collection reports) {
    ReportRunner rr = ReportRunner.getReportRunner();
    // This is a global setting, so it stays disabled for later reads in this process.
    BasicSummaryList.setUseSummaryStatsGenerator(false);

    RecordBasedDataStore ds = null;
    try {
      ds = DataStoreFactory.getInstance().loadDataFile(f, null, testFilter, false, false);
    } catch (IOException io) {
      logger.warning(io.toString());
    }

    if (ds == null) {
      logger.fine("Null datastore");
      return false;
    }
    logger.fine("After loadDataFile in readAsDs for " + f.getSourceFile().getAbsolutePath());
    List<LotInsertion> tempList = new ArrayList<LotInsertion>();

    String lotid = null;

    // Each insertion's average test time is computed before the insertions are exported to JSON,
    // and the insertions and their lot are kept for the sub-lot reports.
    for (LotInsertion li : ds.getLotInsertions()) {
      li.getAvgTestTime();
      tempList.add(li);
      if (li.getLot() != null) {
        lotid = li.getLot().getLotid();
      }
    }

    File output = makeOutputFile(f);
    // The JSON is written whether or not any reports run; an IOException is logged and the method
    // returns false.
    try (BufferedWriter bw = new BufferedWriter(new FileWriter(output))) {
      JsonExport.exportLi(ds.getLotInsertions(), bw);
    } catch (IOException io) {
      logger.warning(io.toString());
      return false;
    }

    if (includeTests) {
      if (tempList.size() > 0 && reports.size() > 0) {
        rr.makeSubLotReports(rr.cleanLot(f, lotid), f, f.getSourceFile().lastModified(), ds);
      }
    }

    if (ds != null) {
      // The data store is cleared and released from the selection manager once its insertions are
      // exported, so it is not retained after this file.
      ds.clear();
      TestSelectionManager.getInstance().clearDataStore(ds);
      return true;
    }
    return false;
  }

  /**
   * Reads the given data file. If sub-lot level reports are configured, the full data file is read; otherwise only the summary records
   * 
   * @param f the data file to read
   * @param force forces full read regardless
   * @param includeTests whether to include test information
   * @param calcAllStats whether to calculate all statistics
   * @return true if successful, otherwise false
   */
  private boolean scanFile(DataFile f, boolean force, boolean includeTests, boolean calcAllStats) {
    ReportRunner rr = ReportRunner.getReportRunner();
    List<String> reports = rr.getSubLotLevelReports();
    if (reports != null && !reports.isEmpty()) {
      // When tests are not included, the keep-no-tests filter is passed so the data store is
      // loaded without test data.
      return readAsDs(f, includeTests ? null : rr.keepNoTestsFilter, includeTests, reports);
    }
    return readLightweight(f, includeTests, calcAllStats);
  }

  /**
   * Scans the given files using the given options.
   * 
   * @param args the paths of the files to scan
   * @param isRemote whether running in a separate process
   * @param allStats whether to calculate all statistics
   * @return the result of scanning the last file
   */
  @SuppressWarnings("resource")
  static boolean scanFiles(String[] args, boolean isRemote, boolean allStats) {
    StdfScan scanner = new StdfScan();
    boolean success = true;
    for (int i = 0; i < args.length; i++) {
      File file = new File(args[i]);
      // Each iteration overwrites success, so an earlier failure is hidden when the last file
      // succeeds.
      success = scanner.scanFile(new DataFile(file), false, true, allStats);
    }
    return success;
  }

  /**
   * Main entry point
   * 
   * @param args the command-line args
   */
  public static void main(String[] args) {
    boolean success = true;
    boolean recreateWasTrue = false;

    try {
      NewOptionsManager om = NewOptionsManager.getInstance();
      boolean isRemote = true;
      if (!StdfFileManager.verifyLicense()) {
        System.exit(2);
      }
      recreateWasTrue = om.optionIsTrue("Always Recreate STDF Summary Records");
      if (recreateWasTrue) {
        // The recreate option is turned off for the duration of the scan and turned back on
        // afterwards, also when the scan throws.
        om.setOption("Always Recreate STDF Summary Records", Boolean.FALSE);
        System.out.println("Disabled option");
      }
      boolean allStats = false;
      // The -allstats flag is recognized only as the first argument; it is removed so the
      // remaining arguments are all file paths.
      if (args.length > 0 && args[0].equals("-allstats")) {
        allStats = true;
        args = Arrays.copyOfRange(args, 1, args.length);
      }
      success = scanFiles(args, isRemote, allStats);
    } catch (Throwable t) {
      t.printStackTrace();
      success = false;
    } finally {
      if (recreateWasTrue) {
        NewOptionsManager.getInstance().setOption("Always Recreate STDF Summary Records", Boolean.TRUE);
      }
      DatabaseConnectionManager.getInstance().close();
      // Exit status is the contract with the calling process: 0 on success, 1 on failure or any
      // throwable, and 2 when the license check fails.
      System.exit(success ? 0 : 1);
    }
  }

  static File makeOutputFile(DataFile f) {
    Preferences prefs = Preferences.userNodeForPackage(ReportRunner.class);
    // The directory here must match StdfScanClient.makeOutputFile, since the client looks for the
    // JSON under the same preferences key and default path after this process exits.
    File jsonDir = new File(prefs.get("jsonDir", System.getProperty("user.home") + File.separator + "qc" + File.separator + "json"));
    if (!jsonDir.exists()) {
      // mkdirs also creates a missing parent, such as ~/qc on a new machine.
      jsonDir.mkdirs();
    }
    return new File(jsonDir, jsonFileName(f));
  }

  /**
   * The JSON file's name, which StdfScanClient looks for too: the source file's name and a hash of
   * its path, so two inputs with the same name in different directories write to different files.
   */
  static String jsonFileName(DataFile f) {
    return f.getSourceFile().getName() + "." + Integer.toHexString(f.getSourceFile().getAbsolutePath().hashCode()) + ".json";
  }
}
