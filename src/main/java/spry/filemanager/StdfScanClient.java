/*
 * Loads the results of a scan run in a separate StdfScan process into the database.
 * readInSubProcess passes the files' absolute paths to that process while holding the lock on the
 * current database connection. It then finds each file's JSON by the same directory and name
 * scheme StdfScan uses and hands it to readJsonFile. readJsonFile turns the JSON back into lot
 * insertions and saves each one, its program and its combined summaries. jsonDir is read from
 * preferences once, when the class is initialized.
 */
package spry.filemanager;

import com.google.common.collect.Lists;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.input.DataFile;
import spry.model.ActualLotInsertion;
import spry.model.BasicSummary;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.bin.BinSummaryList;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.model.util.BinSummaryListGsonAdapter;
import spry.model.util.DataFileTypeAdapter;
import spry.model.util.DefaultPartResultHolderTypeAdapter;
import spry.model.util.PartInsertionTypeAdapter;
import spry.output.DatabaseConnectionManager;
import spry.util.RemoteProcessRunner;

/**
 * This class reads the output from a remote STDF file processor
 * 
 * 
 */
public class StdfScanClient {
  private static Logger log = Logger.getLogger("spry.filemanager");
  static Preferences prefs = Preferences.userNodeForPackage(ReportRunner.class);

  /**
   * Falls back to ~/qc/json under the user's home directory when no jsonDir preference is set.
   */
  static File jsonDir = new File(prefs.get("jsonDir", System.getProperty("user.home") + File.separator + "qc" + File.separator + "json"));

  @SuppressWarnings("boxing")
  public static void readJsonFile(File jsonFile, File sourceFile) {
    try {
      if (!jsonFile.exists()) {
        return;
      }
      // The registered adapters take over reading bin summary lists, part result holders, part
      // insertions and data files from the JSON.
      Gson gson = new GsonBuilder().registerTypeAdapter(BinSummaryList.class, new BinSummaryListGsonAdapter()).registerTypeAdapter(DefaultPartResultHolder.class,
          new DefaultPartResultHolderTypeAdapter()).registerTypeAdapter(PartInsertion.class, new PartInsertionTypeAdapter())
          .registerTypeAdapter(DataFile.class, new DataFileTypeAdapter()).serializeSpecialFloatingPointValues().create();

      BufferedReader br = new BufferedReader(new FileReader(jsonFile));
      try {
        ActualLotInsertion[] insertions = gson.fromJson(br, ActualLotInsertion[].class);
        // The reader is closed and nulled as soon as parsing ends, so the finally block closes it
        // only when parsing threw first.
        br.close();
        br = null;
        // An empty file, as a failed export leaves, holds no insertions.
        if (insertions == null) {
          log.warning("Json file " + jsonFile.getAbsolutePath() + " is empty");
          return;
        }
        for (LotInsertion li : insertions) {
          // An insertion whose data file or source file did not survive the round trip is skipped,
          // and the rest of the array is still saved.
          if (li.getSourceFile() == null || li.getSourceFile().getSourceFile() == null) {
            log.warning("File " + sourceFile.getAbsolutePath() + " did not read as a valid file, ignorning");
            continue;
          }

          // A missing lot or lot id becomes the literal lot id "null", so the save below always
          // gets a lot with an id.
          if (li.getLot() == null) {
            li.setLot(new Lot("null"));
          } else if (li.getLot().getLotid() == null) {
            li.getLot().setLotid("null");
          }

          LotInsertionTableModel.saveLotInsertion(li);

          // This only logs; the program is saved whether or not it already has an id.
          if (li.getProgram().getId() != null) {
            log.info("Already know about program ");
          }

          StdfFileManager.getInstance().getDaoManager().getProgramDao().save(li.getProgram());

          StatSummaryTableModel stm = new StatSummaryTableModel(true);
          // The combined summaries are saved under the source file's absolute path, not the JSON
          // file's.
          Collection<BasicSummary<TesterHeadSite>> summaries = li.getPartResultHolder().getBasicSummaryList().getCombinedSummaries().values();
          stm.setSummaries(summaries, sourceFile.getAbsolutePath());
          stm.saveToDb();
          if (li.getLot() == null) {
            log.warning("Lotid is null for " + sourceFile.getName());
          }
        }
        // The JSON is deleted only after every insertion is handled; an exception above leaves the
        // file in place.
        jsonFile.delete();
        return;
      } catch (StackOverflowError soe) {
        soe.printStackTrace();
        throw soe;
      } catch (JsonSyntaxException jse) {
        log.warning("Json exception reading " + jsonFile.getAbsolutePath());
        log.warning(jse.toString());
        throw jse;
      } catch (IllegalStateException ise) {
        log.warning("IllegalStateException exception reading " + jsonFile.getAbsolutePath());
        throw ise;
      } finally {
        if (br != null) {
          br.close();
        }
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  private static class LoggingStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
      return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
      return false;
    }
  }

  /**
   * Reads the given list of data files in a server process, then loads the JSON output of each file.
   * 
   * @param files the data files to read
   * @return true if the server process succeeded and its output was loaded, otherwise false
   */
  public static boolean readInSubProcess(List<File> files) {
    if (files == null) {
      return false;
    }
    List<String> args = Lists.newArrayList();
    List<DataFile> dataFiles = new ArrayList<>();
    for (File file : files) {
      args.add(file.getAbsolutePath());
      dataFiles.add(new DataFile(file));
    }
    boolean remoteSuccess = false;
    // Other code synchronizing on the same connection object waits while the subprocess runs and
    // its results are saved.
    synchronized (DatabaseConnectionManager.getInstance().getCurrentConnection()) {
      try {
        // JSON files are read only when the process reports success.
        remoteSuccess = RemoteProcessRunner.runRemoteProcess("spry.filemanager.StdfScan", args, log);
        if (remoteSuccess) {
          for (DataFile df : dataFiles) {
            if (df == null) {
              log.info("Null DataFile in StdfScanClient");
              continue;
            }
            // This path must match what StdfScan writes, keyed by the file's name and path.
            File jsonFile = makeOutputFile(df);
            if (jsonFile.exists()) {
              readJsonFile(jsonFile, df.getSourceFile());
            } else {
              System.err.format("Expected file %s does not exist\n", jsonFile.getAbsolutePath());
            }
          }
        }
      } catch (InterruptedException ie) {
        log.warning("Interrupted while waiting for the scan: " + ie);
        // Restores the interrupt flag; remoteSuccess stays false because only the process call can
        // throw this.
        Thread.currentThread().interrupt();
      } catch (Throwable t) {
        // A file that fails to load fails the whole read.
        t.printStackTrace();
        // An error from any one file stops the loop, so later files are not loaded and the method
        // returns false.
        remoteSuccess = false;
      }
    }
    return remoteSuccess;
  }

  private static File makeOutputFile(DataFile f) {
    if (!jsonDir.exists()) {
      jsonDir.mkdirs();
    }
    return new File(jsonDir, StdfScan.jsonFileName(f));
  }

}
