package spry.model.part;

import java.util.ArrayList;
import java.util.List;

import spry.model.BasicSummaryList;

/**
 * The parts of a lot insertion and the statistics of its tests.
 */
public class DefaultPartResultHolder {
    private List<PartInsertion> parts = new ArrayList<>();
    private BasicSummaryList basicSummaryList = new BasicSummaryList();

    /**
     * The live list; callers add parts to it directly.
     */
    public List<PartInsertion> getParts() {
        return parts;
    }

    public BasicSummaryList getBasicSummaryList() {
        return basicSummaryList;
    }
}
