/*
 * Keeps one shared table of lot-insertion rows loaded from the database, and decides whether a
 * file found in a data store is new, already known, failed or a duplicate. The constructor first
 * matches the table's database columns to the model and then loads the rows. addFile checks a file
 * against two in-memory sets and the loaded rows, scans a new file in a sub-process, reloads the
 * table and saves the store-file link. Row deletions are queued as actions on the shared
 * background processor instead of running at once. The sets of bad and duplicate files live only
 * in memory, in this singleton.
 */
package spry.filemanager;

import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.model.LotInsertion;
import spry.model.tables.LotInsertionTableModel;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.output.DatabaseUtils;
import spry.qlc.model.FileStore;
import spry.qlc.model.FileStoreFile;
import spry.util.NewOptionsManager;

public class DataStoreFileList {
    /**
     * Option key read by isRemoveDeleted; when it is set, a file that is still inside a store but
     * gone from disk is queued for removal.
     */
    public static final String REMOVE_FILES_OUTSIDE_DATA_STORES =
            "Remove Deleted Files From Dashboard";
    private Logger log = Logger.getLogger("spry.filemanager");
    /**
     * Shared background processor; every row deletion made here is queued on it.
     */
    private StdfBackgroundProcessor sbp = StdfBackgroundProcessor.getInstance();

    /**
     * The same object for the singleton's whole life: reload and setEmptyList swap its row list in
     * place, so a model obtained from getFileTableModel stays current.
     */
    private LotInsertionTableModel fileTableModel;

    /**
     * Files whose sub-process scan failed, or that were passed to setIgnoreFile; addFile and
     * canIgnoreFile skip them.
     */
    private Set<File> knownBadFiles = new HashSet<>();
    /**
     * Files that scanned without error but produced no new row; addFile skips them from then on,
     * but canIgnoreFile does not check this set.
     */
    private Set<File> dupFiles = new HashSet<>();

    /**
     * volatile, so the double-checked locking in getInstance never publishes a reference to a
     * partly built object.
     */
    private static volatile DataStoreFileList instance;

    public static DataStoreFileList getInstance() {
        if (instance == null) {
            synchronized (DataStoreFileList.class) {
                if (instance == null) {
                    instance = new DataStoreFileList();
                }
            }
        }
        return instance;
    }

    /**
     * Columns are added before loading so that loadFromDb reads a table holding every column the
     * model expects; if that step fails it is only logged, and loading still goes ahead.
     */
    private DataStoreFileList() {
        fileTableModel = new LotInsertionTableModel();
        updateLotInsertionTable();
        fileTableModel.loadFromDb();
    }

    private void createTable(Statement st) throws SQLException {
        st.execute(DataFile.getTableCreate());
    }

    public boolean isRemoveDeleted () {
        return NewOptionsManager.getInstance().optionIsTrue(REMOVE_FILES_OUTSIDE_DATA_STORES);
    }

    /**
     * Deletes datastorefile rows whose datastore value matches no row in datastore, so links to
     * removed stores drop out. The DataFile create statement runs first on the same statement, and
     * the delete is skipped when no datastore table exists, since its subquery needs it. SQL
     * errors are printed and logged, never thrown; the caller owns and closes the statement.
     */
    public void removeDeletedStoreFiles(Statement s) {
        try {
            createTable(s);
            if (DatabaseUtils.tableExists("datastore")) {
                String q =
                        "delete from datastorefile "+
                                " where not exists (select 1 from datastore ds where ds.datastore=datastorefile.datastore)";
                s.executeUpdate(q);
            }
        } catch (SQLException se) {
            se.printStackTrace();
            if (se.getMessage() !=null) {
                log.warning(se.getMessage());
            }
        }
    }

    /**
     * The log line is written when the deletion is queued, not when the background processor runs
     * it.
     */
    public void addDelete(File f) {
        sbp.addAction(f, (file) -> fileTableModel.deleteInDb(f));
        log.info("Add delete in db file" +f.getAbsolutePath());
    }

    /**
     * Walks the file rows from last to first and tests each row's file (column 5) against the
     * canonical path of every store. A file under no store is queued for deletion; a file under a
     * store that is missing from disk is queued only when the remove option is on. triedThisTime
     * is not read. Any exception, including an IOException from getCanonicalPath, ends the whole
     * walk and is only printed.
     */
    public void removeDeletedFiles(Collection<FileStore> dataStores, Multimap<FileStore, String> triedThisTime)  {
        try {
            // The option is read once per walk, not once per row.
            boolean removeDeleted = isRemoveDeleted();
            for (int i = fileTableModel.getRowCount() - 1; i >= 0; i--) {
                File f = (File) fileTableModel.getValueAt(i, 5);
                if (f!= null) {
                    String fPath = f.getCanonicalPath();
                    boolean foundDs = false;
                    FileStore correctDs = null;
                    for (FileStore ds : dataStores) {
                        // The store's path itself, or a path inside it: /data/a does not claim
                        // /data/ab/x.stdf.
                        String dsPath = ds.getStore().getCanonicalPath();
                        if (fPath.equals(dsPath) || fPath.startsWith(dsPath + File.separator)) {
                            foundDs = true;
                            break;
                        }
                    }
                    if (!foundDs) {
                        log.info("Need to delete "+f.getCanonicalPath());
                        // The action receives the row index, but deleteInDb is given the captured
                        // file, so the deletion does not depend on where that row stands when the
                        // action runs.
                        sbp.addAction(i, (fileIndex) -> fileTableModel.deleteInDb(f));
                    } else {
                        if (!f.exists() && removeDeleted) {
                            addDelete(f);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LotInsertionTableModel getFileTableModel() {
        return fileTableModel;
    }

    /**
     * Points a DatabaseOutput at the current connection, ties the model to a table named after its
     * simple class name, and adds any model columns that table lacks. Failures are logged and
     * printed, not thrown.
     */
    private void updateLotInsertionTable() {
        try {
            DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
            DatabaseOutput output = new DatabaseOutput(mgr.getCurrentConnection());
            output.setTableForModel(fileTableModel, fileTableModel.getClass().getSimpleName());
            output.addMissingColumns(fileTableModel);
        } catch (Exception ex) {
            log.warning(ex.toString()+" in updateLotInsertionTable");
            ex.printStackTrace();
        }
    }

    /**
     * Takes the row list of a freshly built model that has not been loaded from the database.
     */
    public void setEmptyList() {
        LotInsertionTableModel newFTM = new LotInsertionTableModel();
        fileTableModel.setLotInsertionList(newFTM.getLotInsertionList());
    }

    /*
     * Reload without a drop, keeping the checked rows --
     * skip the refresh if nothing seems changed
     */
    public void reload() {
        // Records the files (column 5) of the rows that have column 0 set to TRUE. After a reload
        // the rows of those files are checked again, wherever they now stand.
        Set<Object> checkedFiles = null;
        if (fileTableModel != null && fileTableModel.getRowCount() > 0) {

            checkedFiles = new HashSet<>();
            int maxIndex = fileTableModel.getRowCount() - 1;
            for (int i = 0; i <= maxIndex; i++) {
                // The count is read again each pass, so a row list that shrinks while the checked
                // files are copied stops the reads instead of indexing past its end.
                if (i < fileTableModel.getRowCount()) {
                    Boolean b = (Boolean) fileTableModel.getValueAt(i, 0);
                    // Only a cell identical to Boolean.TRUE counts; a null cell counts as
                    // unchecked.
                    if (b == Boolean.TRUE) {
                        checkedFiles.add(fileTableModel.getValueAt(i, 5));
                    }
                }
            }
        }

        // The fresh rows are loaded into a separate model, so the shown table is untouched when
        // the comparison below finds no change.
        LotInsertionTableModel newFTM = new LotInsertionTableModel();
        newFTM.loadFromDb();

        // With equal row counts, the tables are unchanged only if column 6 matches row by row;
        // the loop stops at the first row that differs.
        if (newFTM.getRowCount() == fileTableModel.getRowCount()) {
            boolean matched = true;
            for (int i = 0; i < newFTM.getRowCount() && matched; i++) {
                String newValue = (String) newFTM.getValueAt(i, 6);
                String oldValue = (String) fileTableModel.getValueAt(i, 6);
                if (!oldValue.equals(newValue)) {
                    matched = false;
                }
            }

            if (matched) {
                log.fine("Don't need to refresh");
                /*
                 * Count's not changed, so don't bother
                 */
                return;
            }
        }

        // Only the row list moves across, so the old check marks are lost here and restored below
        // by file.
        fileTableModel.setLotInsertionList(newFTM.getLotInsertionList());

        if (checkedFiles != null) {
            for (int i = 0; i < fileTableModel.getRowCount(); i++) {
                if (checkedFiles.contains(fileTableModel.getValueAt(i, 5))) {
                    fileTableModel.setValueAt(Boolean.TRUE, i, 0);
                }
            }
        }
    }

    public void setIgnoreFile(File file) {
        knownBadFiles.add(file);
    }

    /**
     * Returns true for a file in knownBadFiles, or when some row names it, either by a stored path
     * string equal to the file's canonical path or by an equal File. Unlike addFile, it neither
     * reads dupFiles nor applies the same-name-and-size rule. Rows that are null or have no source
     * file are logged and skipped.
     */
    public boolean canIgnoreFile(File file) throws IOException {
        if (knownBadFiles.contains(file)) {
            log.fine("Ignore " + file.getName());
            return true;
        }
        for (int knownFileIndex = 0; knownFileIndex < getFileTableModel().getRowCount(); knownFileIndex++) {
            LotInsertion li = getFileTableModel().getRowUnit(knownFileIndex);
            if (li != null && li.getSourceFile() != null) {
                String knownFile = li.getSourceFile().getStdfFile();
                if (knownFile!= null && knownFile.equals(file.getCanonicalPath())) {
                    log.fine("found known " + file.getCanonicalPath());
                    return true;
                }
                File knownFilePath = li.getSourceFile().getSourceFile();
                if (knownFilePath != null && knownFilePath.equals(file)) {
                    log.fine("found known " + file.getCanonicalPath());
                    return true;
                }
            } else {
                log.fine("Null LotInsertion or file in table");
            }
        }
        return false;
    }
    /**
     * Returns false, with no scan, for a directory, a file in either ignore set, or a file some
     * row already covers: same canonical path string, an equal File, or a row file with the same
     * name ignoring case that exists and has the same length. For example, /s1/LOT1.STDF of 500
     * bytes is skipped when a row holds an existing /s2/lot1.stdf of 500 bytes. Otherwise the file
     * is scanned, the table reloaded, the store link saved, and true is returned even when the
     * scan failed.
     */
    public boolean addFile(File file, FileStore store) throws IOException, SQLException {
        // enter in table and queue a parse
        if (file.isDirectory()) {
            return false;
        }
        if (knownBadFiles.contains(file)||dupFiles.contains(file)) {
            log.fine("Ignore " + file.getName());
            return false;
        }
        FileStoreFile fsf = new FileStoreFile(store, file);
        // Row count before the scan; it is compared after the reload to tell whether the scan
        // added a row.
        int liCount = getFileTableModel().getRowCount();
        for (int knownFileIndex = 0; knownFileIndex < liCount; knownFileIndex++) {
            String knownFile = null;
            LotInsertion li = getFileTableModel().getRowUnit(knownFileIndex);
            if (li != null && li.getSourceFile() != null) {
                knownFile = li.getSourceFile().getStdfFile();
            }
            if (knownFile!= null && knownFile.equals(file.getCanonicalPath())) {
                log.fine("found known " + file.getCanonicalPath());
                return false;
            }
            File knownFilePath = li.getSourceFile()==null? null:li.getSourceFile().getSourceFile();
            if (knownFilePath != null) {
                if (knownFilePath.equals(file)) {
                    log.fine("found known " + file.getCanonicalPath());
                    return false;
                } else if (knownFilePath.getName().equalsIgnoreCase(file.getName())) {
                    if (knownFilePath.exists()) {
                        if (knownFilePath.length() == file.length()) {
                            return false;
                        }
                    }
                }
            }
        }
        List<File> files = new ArrayList<>(1);
        files.add(file);
        log.info("Need to read " + file.getAbsolutePath());
        // A failed scan marks the file bad, so later calls return false at once.
        if (!StdfScanClient.readInSubProcess(files)) {
            log.info("Scan failed for " + file);
            knownBadFiles.add(file);
        } else {
            // Reloads before the check so that a row added by the scan is already visible in the
            // table.
            reload();
             /* If we didn't actually have something come in, then
             * not in the table, then we don't have the file, so ignore it
             */
            if ((liCount == fileTableModel.getRowCount()) && (fileTableModel.getRowForFile(file) == -1)) {
                log.info("Did not find a new entry for " + file.getAbsolutePath()
                        +", mark as unneeded, probably this was a duplicate");
                dupFiles.add(file);
            }
        }
        // Runs on both branches; after a successful scan, when nothing changed since the first
        // reload, the column-6 comparison in reload returns early.
        reload();
        // The store-file link is saved whether the scan succeeded, failed or found a duplicate.
        StdfFileManager.getInstance().getDaoManager().getFileStoreFileDao().save(fsf);
        return true;
    }

    public void logCounts() {
        log.info("file table has " + fileTableModel.getRowCount() + " rows ");
    }

    /**
     * Maps names to file sizes for each datastorefile row joined to a lot-insertion row whose
     * "Containing File" equals it. Each size is stored under the store file path and under the
     * normalized name, and for .gz or .stdgz files also under the bare file name, so a caller can
     * find it by any of the three. A later row overwrites an earlier one on the same key. The
     * connection manager stays locked for the query; an SQL error is logged and returns whatever
     * was read so far.
     */
    public Map<String, Long> getAlreadyHaveFileList() {
        log.finer("enter getAlreadyHaveFileList");
        Map<String, Long> fileSizes = new HashMap<>();
        DatabaseConnectionManager connMgr = DatabaseConnectionManager.getInstance();
        synchronized (connMgr) {
            String query =
                        "select df.datastorefile,\"Normalized_File_Name\",\"File_Size\" " +
                                " from datastorefile df,lotinsertiontablemodel li"+
                                " where    \"Containing File\"=datastorefile ";
            try (Statement stmt = connMgr.getCurrentConnection().createStatement();
                    ResultSet rs = stmt.executeQuery(query)) {
                while (rs.next()) {
                    // getLong returns 0 for an SQL NULL, so a missing size is stored as 0, not
                    // null.
                    Long size = rs.getLong(3);
                    String storeFile = rs.getString(1);
                    fileSizes.put(storeFile, size);
                    fileSizes.put(rs.getString(2), size);
                    // The suffix test ignores case: /store/A.STDGZ also adds the key A.STDGZ.
                    if (storeFile.toLowerCase().endsWith(".gz")||storeFile.toLowerCase().endsWith(".stdgz")) {
                        fileSizes.put(new File(storeFile).getName(), size);
                    }
                }
            }catch (SQLException se) {
                log.warning(se.toString());
                se.printStackTrace();
            }
        }

        log.finer("exit getAlreadyHaveFileList");

        return fileSizes;
    }

}
