package spry.ui.util;

import java.io.File;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** Small Swing dialogs. */
public class DialogUtils {

    /**
     * Shows a folder chooser starting in currentDir and passes the chosen folders to action,
     * or an empty array on cancel. Runs on the Swing event thread.
     */
    public static void getDirectoryPreference(File currentDir, String title, Consumer<File[]> action) {
        // Off the event thread this call only queues itself and returns, so action runs later and
        // never before this method returns.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> getDirectoryPreference(currentDir, title, action));
            return;
        }
        JFileChooser chooser = new JFileChooser(currentDir);
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            File[] chosen = chooser.getSelectedFiles();
            // When the multi-selection array comes back empty, the single selection is used
            // instead.
            if (chosen.length == 0 && chooser.getSelectedFile() != null) {
                chosen = new File[] {chooser.getSelectedFile()};
            }
            action.accept(chosen);
        } else {
            // Cancel and closing the dialog both give an empty array, never null.
            action.accept(new File[0]);
        }
    }
}
