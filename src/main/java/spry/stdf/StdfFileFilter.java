package spry.stdf;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

import spry.util.FileUtils;

/**
 * Accepts STDF files by name: .stdf or .std, optionally followed by .gz or .zip, and .stdgz.
 * CSV files are accepted too once setIncludeCsv(true) has been called. Directories are never
 * accepted.
 */
public class StdfFileFilter implements FileFilter {

    /**
     * volatile so a change made on one thread is seen by accept calls on other threads.
     */
    private volatile boolean includeCsv = false;

    /** Whether CSV files (.csv) are accepted as well. */
    public void setIncludeCsv(boolean includeCsv) {
        this.includeCsv = includeCsv;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        // .stdgz is checked on the full name because removing a zip suffix would not expose .std.
        if (name.endsWith(".stdgz") || (includeCsv && name.endsWith(".csv"))) {
            return true;
        }
        // For example, a.stdf.gz is judged as a.stdf.
        name = FileUtils.getNameWithoutZipSuffix(file).toLowerCase(Locale.ROOT);
        return name.endsWith(".stdf") || name.endsWith(".std");
    }
}
