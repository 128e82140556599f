package spry.model.bin;

import java.util.Map;
import java.util.TreeMap;

/**
 * The number of parts in each hard bin.
 */
public class BinSummaryList {
    private Map<Integer, Integer> counts = new TreeMap<>();

    public void add(int bin) {
        // A bin's first part counts 1, and each further part adds 1.
        counts.merge(bin, 1, Integer::sum);
    }

    public Map<Integer, Integer> getCounts() {
        return counts;
    }
}
