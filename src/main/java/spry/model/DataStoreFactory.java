package spry.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.model.test.TestFilter;
import spry.stdf.StdfSummarizer;

/**
 * Reads whole data files into data stores.
 */
public class DataStoreFactory {
    private static DataStoreFactory instance = new DataStoreFactory();

    public static DataStoreFactory getInstance() {
        return instance;
    }

    /**
     * Reads the file with its parts and the tests the filter keeps (all when it is null).
     * Statistics come from the summary records unless the summary generator is turned off.
     * The progress object and the two flags are not used by this reader.
     */
    public RecordBasedDataStore loadDataFile(DataFile f, Object progress, TestFilter testFilter, boolean append, boolean verbose) throws IOException {
        // The flag is the inverse of the setting: true has the summarizer compute statistics from
        // each result.
        StdfSummarizer summarizer = new StdfSummarizer(null, !BasicSummaryList.isUseSummaryStatsGenerator());
        summarizer.keepParts(testFilter);
        // Read errors propagate to the caller here, unlike in DataFileIterator.readOneFile.
        try (InputStream in = DataFileIterator.open(f)) {
            summarizer.readFile(in, f);
        }
        RecordBasedDataStore ds = new RecordBasedDataStore();
        // A store read this way always holds exactly one lot insertion.
        ds.getLotInsertions().add(summarizer.getLotInsertion());
        return ds;
    }

    /**
     * Whether the path names an S3 object or bucket: /s3/region/bucket/...
     */
    public static boolean isS3Path(File f) {
        // Backslashes become '/' so Windows paths match; /s3/r/b and /s3/r/b/key match, /s3/r does
        // not.
        return f.toPath().normalize().toString().replace('\\', '/').matches("/s3/[^/]+/[^/]+(/.*)?");
    }
}
