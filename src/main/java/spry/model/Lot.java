/*
 * Holds a lot id, which can be replaced after construction through setLotid.
 */
package spry.model;

public class Lot {
    private String lotid;

    public Lot(String lotid) {
        this.lotid = lotid;
    }

    public String getLotid() {
        return lotid;
    }

    public void setLotid(String lotid) {
        this.lotid = lotid;
    }
}
