package spry.ui.pro.chart;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import spry.model.DataStore;

/**
 * The tests chosen for charts, by data store. A data store that is done with is released here so
 * it is not kept.
 */
public class TestSelectionManager {
    private static TestSelectionManager instance = new TestSelectionManager();
    /**
     * Selections are keyed by data store. The map is concurrent, so a store can be cleared from
     * any thread.
     */
    private Map<DataStore, Set<Long>> selectedTests = new ConcurrentHashMap<>();

    public static TestSelectionManager getInstance() {
        return instance;
    }

    public void clearDataStore(DataStore ds) {
        // Clearing a store that has no selection does nothing. A null store throws, as
        // ConcurrentHashMap allows no null keys.
        selectedTests.remove(ds);
    }
}
