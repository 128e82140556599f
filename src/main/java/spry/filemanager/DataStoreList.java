/*
 * Table model listing the data stores, one FileStore per row in a single column, kept in step with
 * the FileStore DAO and the shared DataStoreFileList. Adding a store saves it and starts a thread
 * that sets up a StdfMonitor for it; monitor events and the initial bucket listing become actions
 * on the background processor, which hand each file to DataStoreFileList.addFile, while CSV files
 * go to a converter instead. Removing a store is queued as a priority action that stops its
 * monitor, deletes it and prunes the file table. The constructor prepares the database tables and
 * registers a listener that reloads the stores and files when the database location changes.
 */
package spry.filemanager;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.TreeMultimap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.qlc.dao.Dao;
import spry.qlc.dao.DaoSingletonManager;
import spry.qlc.model.FileStore;
import spry.qlc.utils.AwsS3Utils;
import spry.stdf.StdfFileFilter;
import spry.stdf.converter.FormatConverters;
import spry.stdf.converter.StdfMonitor;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;

/**
 * A table model to keep track of data stores, and synchronize that with the
 * stores' contents.
 */

class DataStoreList extends AbstractDataStoreBasedTableModel<FileStore> {
    public static final String PREGENERATE_STATS =
            "Pregenerate File Statistics";

    public static final String OLD_WATCH_FOR_CSV =
            "Convert File Store CSV to STDF";

    /**
     * When true as a store is set up, that store's monitor gets a filter that also includes CSV
     * files.
     */
    public static final String WATCH_FOR_CSV =
            "Convert File Store CSV and WAT to STDF";
    /**
     * The scan loop runs while the added count is at most this value, and the count is only
     * checked before the next directory entry, so a single bucket listing is queued in full
     * however long it is.
     */
    private static final int MAX_ADDS = 100;

    /**
     * Copy-on-write, so a loop over the stores in another thread sees a fixed snapshot while
     * stores are added or removed.
     */
    private List<FileStore> dataStores = new CopyOnWriteArrayList<>();
    DataStoreFileList dataStoreFiles = DataStoreFileList.getInstance();
    /**
     * A store with an entry here is already watched; findFilesInStore uses this to set up each
     * store only once. The TreeMap keeps the stores sorted, so FileStore must be comparable.
     */
    Map<FileStore, StdfMonitor> monitors = Collections.synchronizedMap(new TreeMap<>());
    boolean keepRunning = true;
    StdfBackgroundProcessor sbp = StdfBackgroundProcessor.getInstance();
    private Logger logger = Logger.getLogger("spry.filemanager");
    /**
     * Canonical paths queued for adding, per store; a sorted set per key, so a path queued twice
     * is kept once. A store's entries are dropped when it is removed.
     */
    Multimap<FileStore, String> triedThisTime = Multimaps.synchronizedSortedSetMultimap(TreeMultimap.create());

    /**
     * With a connection manager present, this saves a stat summary table, runs the DataFile create
     * and prunes datastorefile rows of missing stores, commits if needed, loads the stores from
     * the DAO, prunes file rows outside them and makes sure datastorefile has its four named
     * columns. An SQL error ends that sequence with only a warning.
     */
    DataStoreList(DaoSingletonManager daoMgr) {
        NewOptionsManager.getInstance().createOption(PREGENERATE_STATS, Boolean.FALSE, null);
        NewOptionsManager.getInstance().createOption(WATCH_FOR_CSV, Boolean.FALSE, null);
        makeColumnLists();
        DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
        if (mgr != null) {
            Connection conn = getConnection();
            try {
                StatSummaryTableModel sst = new StatSummaryTableModel(true);
                sst.makeColumnLists();
                sst.saveToDb();
                try (Statement s = conn.createStatement()) {
                    s.executeUpdate(DataFile.getTableCreate());
                    dataStoreFiles.removeDeletedStoreFiles(s);
                }
                // Commits the create and delete when the connection is not in auto-commit mode.
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
                DatabaseOutput output = new DatabaseOutput(conn);
                // Must come before removeDeletedFiles: with an empty store list, every file row
                // would be queued for deletion.
                reloadTable(output, daoMgr);

                dataStoreFiles.removeDeletedFiles(dataStores, triedThisTime);
                Set<String> dsfCols = new TreeSet<>();
                dsfCols.add("datastore");
                dsfCols.add("datastorefile");
                dsfCols.add("read_success");
                dsfCols.add("test_result_table");
                output.addMissingColumns(dsfCols, "datastorefile", null);

            } catch (SQLException se) {
                logger.warning(se.toString());
            }

            /* If we changed locations, try to redo this */
            DatabaseConnectionManager.getInstance().addDbChangeListener(pref -> {
                // Only a change of the database location reloads; the DAOs are rebuilt first so
                // that reloadTable reads stores from the new database.
                if (pref.getKey().equals("DatabaseLoc")) {

                    DatabaseOutput dbOutput = new DatabaseOutput(getConnection());
                    StdfFileManager.getInstance().initializeDaos();
                    reloadTable(dbOutput, StdfFileManager.getInstance().getDaoManager());

                    dataStoreFiles.reload();
                    refreshStores();
                }
            });
        } else {
            logger.info("Could not connecton manager in DataStoreList");
        }

    }

    /**
     * Creates the store table if needed and replaces the whole list with every FileStore the DAO
     * returns.
     */
    private void reloadTable(DatabaseOutput output, DaoSingletonManager mgr) {

        Dao<FileStore> dao = mgr.getFileStoreDao();
        dao.createTable();
        dataStores.clear();
        dataStores.addAll(dao.getAll());
    }

    @Override
    protected FileStore getValue(int row, int col) {
        // There is one column, so every cell of a row is that row's FileStore.
        return dataStores.get(row);
    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }

    protected void setValue(Object o, int row, int col) {
        // Column 0 takes a path string and adds it as a new store instead of editing the row.
        if (col == 0 && o != null) {
            addStores(ImmutableList.of(new File((String) o)));
        }
    }

    public int getKeyColumnCount() {
        return 1;
    }

    @Override
    public FileStore getRowUnit(int index) {
        logger.info("row unit for " + index + " is " + dataStores.get(index));
        return dataStores.get(index);
    }

    public int getRowCount() {
        return dataStores.size();
    }

    protected void makeColumnLists() {
        columnNames = new String[1];
        columnNames[0] = "DataStore";
        columnTypes = new Class[1];
        columnTypes[0] = FileStore.class;
    }

    public LotInsertionTableModel getFileTableModel() {
        return dataStoreFiles.getFileTableModel();
    }

    private void refreshStores() {
        fireTableDataChanged();
    }

    /**
     * Runs on the background processor; a file whose store was removed after the file was queued
     * is dropped, and any exception from addFile is logged.
     */
    Consumer<Pair<FileStore, File>> addFile = storeAndFile -> {
        FileStore store = storeAndFile.first;
        File file = storeAndFile.second;

        if (!dataStores.contains(store)) {
            logger.info("Ignore " + file.getName() + " from missing data store ");
            return;
        }
        try {
            dataStoreFiles.addFile(file, store);
        } catch (Exception e) {
            logger.warning(e.toString());
        }
    };

    /**
     * A store equal to one already listed is skipped. A new one is added, the list re-sorted, the
     * store saved, and a thread started to watch and scan it; the table is refreshed once after
     * all folders.
     */
    void addStores(List<File> selectedFiles) {
        for (File fi : selectedFiles) {
            FileStore newFs = new FileStore(fi);
            if (!dataStores.contains(newFs)) {
                dataStores.add(newFs);
                Collections.sort(dataStores);
                StdfFileManager.getInstance().getDaoManager().getFileStoreDao().save(newFs);

                new Thread(() -> findFilesInStore(newFs, addFile)).start();

                try {
                    logger.info("add data store " + fi.getCanonicalPath());
                } catch (IOException io) {
                    logger.warning(io.toString());
                }
            }
        }
        refreshStores();
    }

    public void removeStore(Integer i) {
        // An index outside the list is ignored; the removal itself is queued as a priority action
        // rather than run on the caller's thread.
        if (i.intValue() >= 0 && i.intValue() < dataStores.size()) {
            sbp.addPriorityAction(dataStores.get(i), removeStoreOffline);
        }
    }

    /**
     * The store leaves the list before removeDeletedFiles runs, so that walk queues deletion of
     * every file row no other store still contains. For example, after removing /data/a, a row for
     * /data/a/x.stdf is queued unless another store covers that path.
     */
    private Consumer<FileStore> removeStoreOffline = f -> {
        dataStores.remove(f);
        StdfMonitor monitor = monitors.remove(f);
        if (monitor != null) {
            monitor.endLoop();
        }
        StdfFileManager.getInstance().getDaoManager().getFileStoreDao().delete(f);
        DataStoreFileList.getInstance().removeDeletedFiles(dataStores, triedThisTime);
        Collection<String> removedValues = triedThisTime.removeAll(f);
        logger.fine(String.format("Removed %d values from seen list", removedValues.size()));
        dataStoreFiles.reload();
        refreshStores();
        logger.info("Removed datastore " + f);
        logCounts();
    };

    /**
     * Each store is handled in turn on the caller's thread; a store that already has a monitor is
     * skipped inside findFilesInStore.
     */
    public void addNewFilesInAllStores() {
        for (FileStore f : dataStores) {
            findFilesInStore(f, addFile);
        }
    }

    /**
     * Synchronized, so two threads cannot both find no monitor for a store and build two. The
     * monitor callback registers new directories, queues CSV files for conversion and queues other
     * files for adding; a deleted file is passed to DataStoreFileList.addDelete.
     */
    private synchronized void findFilesInStore(FileStore store, Consumer<Pair<FileStore, File>> fileAction) {
        try {
            if (store != null && fileAction != null) {
                logger.fine("Read store " + store);
                StdfMonitor monitor = null;
                if (!monitors.containsKey(store)) {
                    monitor = new StdfMonitor(store.getStore().toPath(), (f1) -> {
                                File file = f1.toFile();
                                if (file.isDirectory()) {
                                    addDirMonitor(file, store);
                                } else if (FileUtils.getOriginalExtension(file).equals("csv")) {
                                    sbp.addAction(new Pair<>(store, file.getAbsoluteFile()), this::makeStdfFromCsv);
                                } else {
                                    sendAddAction(file.getAbsoluteFile(), store, fileAction);
                                }
                                return false;
                            }

                            , null, f1 -> DataStoreFileList.getInstance().addDelete(f1.toFile()));
                    // Registered before the monitor thread starts, so addDirMonitor finds it for
                    // directory events.
                    monitors.put(store, monitor);

                    StdfMonitor finalMonitor = monitor;
                    new Thread(() -> finalMonitor.run()).start();

                    ArrayDeque<File> dirList = new ArrayDeque<File>();
                    dirList.add(store.getStore());
                    int added = 0;
                    // Read once per store set-up and reused for every bucket file checked.
                    Map<String, Long> alreadyHaveList = dataStoreFiles.getAlreadyHaveFileList();
                    if (NewOptionsManager.getInstance().optionIsTrue(DataStoreList.WATCH_FOR_CSV)) {
                        StdfFileFilter filter = new StdfFileFilter();
                        filter.setIncludeCsv(true);
                        monitor.setFilter(filter);
                    }
                    // Takes entries from the queue, which starts with the store root. A root that
                    // does not exist and is an S3 path has its bucket listed and each file not
                    // already known queued for adding; a local directory is registered with the
                    // monitor unless it is already watched.
                    while (dirList.size() > 0 && added <= MAX_ADDS) {
                        File nextFile = dirList.removeFirst();
                        if (!nextFile.exists() && DataStoreFactory.isS3Path(nextFile)) {
                            List<File> filesInBucket = AwsS3Utils.getFilesInBucket(nextFile);
                            for (File f : filesInBucket) {
                                try {
                                    if (store.checkFileInStore(f, alreadyHaveList)) {
                                        sendAddAction(f, store, fileAction);
                                        added++;
                                    }
                                } catch (Throwable t) {
                                    logger.warning("Possible problem with " + f.getName() + ": " + t.toString());
                                }
                            }
                        }
                        if (nextFile.isDirectory() && !monitor.watchingPath(nextFile.getAbsoluteFile().toPath())) {
                            monitor.registerDir(nextFile.getAbsoluteFile().toPath());
                        }
                    }
                    logger.fine("Finished trying " + store);
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Called for a directory that appears under a watched store; it is registered with that
     * store's monitor unless already watched.
     */
    private void addDirMonitor(File file, FileStore store) {
        StdfMonitor monitor = monitors.get(store);
        if (monitor == null) {
            logger.info("Unexpected missing monitor for " + store);
            return;
        }
        if (!monitor.watchingPath(file.getAbsoluteFile().toPath())) {
            monitor.registerDir(file.getAbsoluteFile().toPath());
        }
    }

    /**
     * The converter is chosen by the file's original extension and writes into a generated_stdf
     * folder beside the file. On success the source is renamed with a suffix, a.csv becoming
     * a.csv_processed; when no result comes back, the file is marked to be ignored.
     */
    private void makeStdfFromCsv(Pair<FileStore, File> storeAndFile) {
        File file = storeAndFile.second;
        File generateDir = new File(file.getParent(), "generated_stdf");
        if (!generateDir.exists()) {
            generateDir.mkdir();
        }
        logger.info("Generate dir is " + generateDir.getAbsolutePath());
        Pair<DataFile, DataStore> dfPair =
                FormatConverters.getInstance().getConverter(FileUtils.getOriginalExtension(file))
                        .apply(file, generateDir);

        DataFile df = dfPair == null ? null : dfPair.first;

        if (df != null) {
            logger.info("Need to make stdf from " + file.getAbsolutePath() + " here");
            logger.info("Made " + df.getSourceFile().getAbsolutePath());

            File newCsv = new File(file.getParent(), file.getName() + "_processed");
            try {
                Files.move(file, newCsv);
                logger.info("Moved " + file.getAbsolutePath() + " to " + newCsv.getAbsolutePath());
            } catch (IOException io) {
                logger.warning(io.toString());
            }
        } else {
            dataStoreFiles.setIgnoreFile(file);
        }
    }

    /**
     * The canonical path is recorded in triedThisTime before the file is queued; an IOException
     * from getCanonicalPath means it is neither recorded nor queued.
     */
    private void sendAddAction(File f, FileStore store, Consumer<Pair<FileStore, File>> fileAction) {
        logger.info("Add " + f);
        try {
            triedThisTime.put(store, f.getCanonicalPath());
            Pair<FileStore, File> args = new Pair<>(store, f);
            sbp.addAction(args, fileAction);
        } catch (IOException io) {
            logger.warning(io.toString());
        }
    }

    void logCounts() {

    }

    public void reload() {
        dataStoreFiles.reload();
    }

    private Connection getConnection() {
        DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();
        return mgr.getCurrentConnection();
    }

}
