package spry.input;

import java.io.File;
import java.io.IOException;

/**
 * A data file as read: the file itself, and the path of the STDF it stands for.
 */
public class DataFile {
    private File sourceFile;
    /**
     * The identity of the file: rows are found and deleted by this path.
     */
    private String stdfFile;

    /**
     * The STDF is the file itself, by its canonical path.
     */
    public DataFile(File sourceFile) {
        // The canonical path makes different spellings of one file give the same STDF path.
        this(sourceFile, canonicalPath(sourceFile));
    }

    public DataFile(File sourceFile, String stdfName) {
        this.sourceFile = sourceFile;
        this.stdfFile = stdfName;
    }

    private static String canonicalPath(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException io) {
            // Falls back to the absolute path when the canonical one cannot be resolved.
            return f.getAbsolutePath();
        }
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public String getStdfFile() {
        return stdfFile;
    }

    /**
     * The table linking data files to the stores they were found in.
     */
    public static String getTableCreate() {
        // The primary key allows one row per file per store.
        return "create table if not exists datastorefile(datastore varchar, datastorefile varchar, read_success int, test_result_table varchar, primary key(datastore,datastorefile))";
    }

    @Override
    public String toString() {
        // The STDF path, as it appears in log messages.
        return stdfFile;
    }
}
