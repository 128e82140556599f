package spry.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The lot insertions of a fully read file, with their parts.
 */
public class RecordBasedDataStore implements DataStore {
    private List<LotInsertion> lotInsertions = new ArrayList<>();

    @Override
    public List<LotInsertion> getLotInsertions() {
        // The live list; callers add to it directly, as DataStoreFactory does.
        return lotInsertions;
    }

    @Override
    public void clear() {
        lotInsertions.clear();
    }
}
