/*
 * Value pair of a head number and a site number.
 */
package spry.model.equipment;

import java.util.Objects;

/**
 * A test head and site of a tester.
 */
public class TesterHeadSite {
    private int head;
    private int site;

    public TesterHeadSite(int head, int site) {
        this.head = head;
        this.site = site;
    }

    public int getHead() {
        return head;
    }

    public int getSite() {
        return site;
    }

    /**
     * Equal when both head and site match; hashCode uses the same two fields, so instances work as
     * map keys.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof TesterHeadSite && ((TesterHeadSite) o).head == head && ((TesterHeadSite) o).site == site;
    }

    @Override
    public int hashCode() {
        return Objects.hash(head, site);
    }
}
