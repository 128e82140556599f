package spry.input;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import spry.model.DataStoreFactory;
import spry.qlc.utils.AwsS3Utils;
import spry.stdf.StdfSummarizer;

/**
 * Opens data files, local or in S3, plain, gzipped or zipped, and reads them.
 */
public class DataFileIterator {
    private static Logger logger = Logger.getLogger("spry.input");

    /**
     * Reads one file through the summarizer.
     * 
     * @return true if the file was read
     */
    public static boolean readOneFile(DataFile f, StdfSummarizer summarizer) {
        // The stream is closed whether or not reading succeeds.
        try (InputStream in = open(f)) {
            summarizer.readFile(in, f);
            return true;
        } catch (Exception e) {
            logger.warning("Could not read " + f.getSourceFile() + ": " + e);
            return false;
        }
    }

    /**
     * A stream of the file's STDF bytes: /s3/ paths come from S3, and .gz files are unzipped, as is the
     * first entry of a .zip file.
     */
    public static InputStream open(DataFile f) throws IOException {
        InputStream in;
        // A local file at that path wins; S3 is tried only when nothing exists locally and the
        // path has the S3 form.
        if (!f.getSourceFile().exists() && DataStoreFactory.isS3Path(f.getSourceFile())) {
            in = AwsS3Utils.makeStreamFromStoredName(f.getSourceFile());
        } else {
            in = new FileInputStream(f.getSourceFile());
        }
        in = new BufferedInputStream(in);
        String name = f.getSourceFile().getName().toLowerCase();
        // Any name ending in gz, with or without a dot, is read as gzip.
        if (name.endsWith("gz")) {
            in = new GZIPInputStream(in);
        } else if (name.endsWith(".zip")) {
            ZipInputStream zin = new ZipInputStream(in);
            // Positions at the first entry; later entries are never read, and with no entry the
            // stream reads as empty.
            zin.getNextEntry();
            in = zin;
        }
        return in;
    }
}
