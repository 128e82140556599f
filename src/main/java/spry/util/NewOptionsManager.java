package spry.util;

import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Named on/off options of the program. Values are kept in Preferences and flushed when set, so
 * a scan subprocess sees what the window set.
 */
public class NewOptionsManager {
    private static NewOptionsManager instance = new NewOptionsManager();
    private Preferences prefs = Preferences.userNodeForPackage(NewOptionsManager.class);
    private Logger logger = Logger.getLogger("spry.util");

    public static NewOptionsManager getInstance() {
        return instance;
    }

    /**
     * Gives the option its default value unless it already has one. The category only groups
     * options for display.
     */
    public void createOption(String name, Object defaultValue, String category) {
        // This checks the stored value, not its meaning, so a stored "false" is kept.
        if (prefs.get(name, null) == null) {
            setOption(name, defaultValue);
        }
    }

    public boolean optionIsTrue(String name) {
        // An unset option, and any text other than "true" in any case, reads as false.
        return Boolean.parseBoolean(prefs.get(name, "false"));
    }

    public void setOption(String name, Object value) {
        prefs.put(name, String.valueOf(value));
        try {
            // The flush is needed for another process to see the value.
            prefs.flush();
        } catch (BackingStoreException be) {
            logger.warning(be.toString());
        }
    }
}
