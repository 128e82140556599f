package spry.model;

import java.util.List;

/**
 * Data read from files, held for reports.
 */
public interface DataStore {
    List<LotInsertion> getLotInsertions();

    /**
     * Removes every lot insertion from the store.
     */
    void clear();
}
