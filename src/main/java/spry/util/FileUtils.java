package spry.util;

import java.io.File;

/**
 * File name helpers for data files that may be compressed.
 */
public class FileUtils {

    /**
     * The name less a .gz or .zip suffix, so a.stdf.gz gives a.stdf.
     */
    public static String getNameWithoutZipSuffix(File f) {
        String name = f.getName();
        // The suffix is matched in any case, but the name is returned in its own case: B.STDF.GZ
        // gives B.STDF.
        String lower = name.toLowerCase();
        if (lower.endsWith(".gz")) {
            return name.substring(0, name.length() - 3);
        }
        if (lower.endsWith(".zip")) {
            return name.substring(0, name.length() - 4);
        }
        return name;
    }

    /**
     * The lower-case extension once a .gz or .zip suffix is taken off, so a.csv.gz gives csv.
     */
    public static String getOriginalExtension(File f) {
        String name = getNameWithoutZipSuffix(f);
        int dot = name.lastIndexOf('.');
        // A name with no dot gives "".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /**
     * The name less its extension.
     */
    public static String getBaseName(File f) {
        String name = f.getName();
        // Only the last extension is removed, so a.stdf.gz gives a.stdf; a name starting with its
        // only dot, such as ".x", gives "".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
