/*
 * Starts and lays out the file manager. main gets the singleton, whose constructor builds the
 * DAOs, and hands its DAO manager to a new DataStoreList. It then sets up the background processor
 * with that list, registers the list's reload as its listener and starts it, and builds the window
 * on the Swing event thread. The window's buttons add and remove stores through the list and send
 * the checked file rows to a report run on its own thread.
 */
package spry.filemanager;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import spry.input.DataFile;
import spry.license.LicenseService;
import spry.model.tables.LotInsertionTableModel;
import spry.qlc.dao.DaoSingletonManager;

/**
 * The file manager: keeps the stores, scans their new files in the background and shows them.
 */
public class StdfFileManager {
    /**
     * Made lazily by getInstance; constructing it builds the DAOs at once.
     */
    private static StdfFileManager instance;
    private DaoSingletonManager daoManager;

    private StdfFileManager() {
        initializeDaos();
    }

    /**
     * Synchronized so two threads asking for the first time still share a single manager.
     */
    public static synchronized StdfFileManager getInstance() {
        if (instance == null) {
            instance = new StdfFileManager();
        }
        return instance;
    }

    /**
     * Builds the DAOs on the current database.
     */
    public void initializeDaos() {
        // Each call replaces the manager that getDaoManager hands out from then on.
        daoManager = new DaoSingletonManager();
    }

    public DaoSingletonManager getDaoManager() {
        return daoManager;
    }

    /**
     * Asks the licence service whether the licenseKey setting is a valid key.
     */
    public static boolean verifyLicense() {
        return LicenseService.verify(Preferences.userNodeForPackage(StdfFileManager.class).get("licenseKey", ""));
    }

    /**
     * The window's content: the filter fields, the stores table, the file table and the buttons.
     */
    static JPanel makeContent(DataStoreList storeList) {
        JTable stores = new JTable(storeList);
        LotInsertionTableModel files = storeList.getFileTableModel();
        JTable fileTable = new JTable(files);
        JSplitPane tables = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(stores), new JScrollPane(fileTable));
        JButton add = new JButton("Add Store");
        add.addActionListener(e -> DataStoreSearch.chooseNewStore(storeList));
        JButton remove = new JButton("Remove Store");
        // getSelectedRow gives -1 when no store row is selected, and that value is passed on as it
        // is.
        remove.addActionListener(e -> storeList.removeStore(stores.getSelectedRow()));
        JButton report = new JButton("Run Report");
        report.addActionListener(e -> {
            // The dialog returns null on cancel; null and blank names start nothing.
            String name = JOptionPane.showInputDialog(report, "Report name");
            if (name != null && !name.isBlank()) {
                List<DataFile> checked = new ArrayList<>();
                for (int i = 0; i < files.getRowCount(); i++) {
                    // Column 0 is the check box kept in the model's BitSet, so this collects
                    // exactly the rows the user ticked.
                    if (Boolean.TRUE.equals(files.getValueAt(i, 0))) {
                        checked.add(files.getRowUnit(i).getSourceFile());
                    }
                }
                // The report runs on a new thread, so the button's listener returns at once and
                // the window stays responsive.
                QLCChartRunner.startOnNewThread(name.trim(), checked);
            }
        });
        Box buttons = Box.createHorizontalBox();
        buttons.add(add);
        buttons.add(remove);
        buttons.add(report);
        JPanel content = new JPanel(new BorderLayout());
        JPanel filters = new JPanel(new BorderLayout());
        filters.add(FileFilterBox.getFileFilterBox(fileTable), BorderLayout.NORTH);
        content.add(filters, BorderLayout.WEST);
        content.add(tables, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        return content;
    }

    /**
     * Starts the file manager: the stores, the background processor and the window.
     */
    public static void main(String[] args) {
        StdfFileManager manager = getInstance();
        DataStoreList storeList = new DataStoreList(manager.getDaoManager());
        StdfBackgroundProcessor sbp = StdfBackgroundProcessor.getInstance();
        // The processor gets the list before the listener is added and before it starts, so the
        // first finished batch already reaches reload.
        sbp.init(storeList);
        sbp.addListener(storeList::reload);
        sbp.runInBackground();
        // The Swing components are built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("STDF File Manager");
            frame.setContentPane(makeContent(storeList));
            // Closing the window ends the JVM, background work included.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.pack();
            frame.setVisible(true);
        });
    }
}
