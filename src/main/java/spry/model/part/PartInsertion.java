/*
 * One part's bins, pass flag and test time, set once by the constructor, plus a result map that
 * callers fill.
 */
package spry.model.part;

import java.util.Map;
import java.util.TreeMap;

import spry.model.equipment.TesterHeadSite;

/**
 * One tested part, from its PRR, with the results of the tests kept for it.
 */
public class PartInsertion {
    private TesterHeadSite headSite;
    private String partId;
    private int hardBin;
    private int softBin;
    private boolean passed;
    private long testTime;
    /**
     * Sorted by test number, so iteration goes from the lowest test up; empty until results are
     * added.
     */
    private Map<Long, Double> results = new TreeMap<>();

    /**
     * Every field but the results is fixed here and has no setter.
     */
    public PartInsertion(TesterHeadSite headSite, String partId, int hardBin, int softBin, boolean passed, long testTime) {
        this.headSite = headSite;
        this.partId = partId;
        this.hardBin = hardBin;
        this.softBin = softBin;
        this.passed = passed;
        this.testTime = testTime;
    }

    public TesterHeadSite getHeadSite() {
        return headSite;
    }

    public String getPartId() {
        return partId;
    }

    public int getHardBin() {
        return hardBin;
    }

    public int getSoftBin() {
        return softBin;
    }

    public boolean isPassed() {
        return passed;
    }

    public long getTestTime() {
        return testTime;
    }

    /**
     * Result by test number.
     */
    public Map<Long, Double> getResults() {
        // Returns the live map, so callers add results directly into this part.
        return results;
    }
}
