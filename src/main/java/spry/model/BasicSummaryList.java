package spry.model;

import java.util.Map;
import java.util.TreeMap;

import spry.model.equipment.TesterHeadSite;

/**
 * The test statistics of a lot insertion, by test number.
 */
public class BasicSummaryList {
    /**
     * Static, so one setting applies to every read in the process that follows a change.
     */
    private static boolean useSummaryStatsGenerator = true;
    /**
     * A TreeMap, so statistics come out in ascending test number.
     */
    private Map<Long, BasicSummary<TesterHeadSite>> combinedSummaries = new TreeMap<>();

    /**
     * When on, statistics come from the files' summary records (TSR); when off, they are computed
     * from each test result (PTR).
     */
    public static void setUseSummaryStatsGenerator(boolean use) {
        useSummaryStatsGenerator = use;
    }

    public static boolean isUseSummaryStatsGenerator() {
        return useSummaryStatsGenerator;
    }

    /**
     * Per-test statistics over all sites.
     */
    public Map<Long, BasicSummary<TesterHeadSite>> getCombinedSummaries() {
        return combinedSummaries;
    }
}
