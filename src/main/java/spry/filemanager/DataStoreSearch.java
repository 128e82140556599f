/*
 * Asks the user for one or more folders, starting from the folder last saved under the
 * SaveDirectory preference, and adds them all as data stores. The first chosen folder becomes the
 * new preference value; an empty choice changes nothing.
 */
package spry.filemanager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import spry.ui.QuickEditApp;
import spry.ui.util.DialogUtils;

public class DataStoreSearch {

    /*
     * Do a pop up for search starting dir, then if it's not blank,
     * call addStores on the store list
     */
    public static void chooseNewStore(DataStoreList storeList) {

        Preferences prefs = Preferences.userNodeForPackage(QuickEditApp.class);
        String title = "Choose a folder with STDFs to be included on the dashboard.";
        String dirName = prefs.get("SaveDirectory", "");
        File currentDir = (dirName == null ? null : new File(dirName));
        DialogUtils.getDirectoryPreference(currentDir, title, (dir) -> {
            if (dir.length > 0) {
                prefs.put("SaveDirectory", dir[0].getAbsolutePath());
                List<File> chosenDirs = new ArrayList<>();
                for (File d : dir) {
                    chosenDirs.add(d);
                }
                storeList.addStores(chosenDirs);
            }
        });
    }

}
