package spry.model;

import lombok.Getter;
import lombok.Setter;
import spry.input.DataFile;
import spry.model.bin.BinSummaryList;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;

/**
 * The lot insertion of one STDF file, as read and as exported to JSON. Times are milliseconds
 * since 1970.
 */
@Getter
@Setter
public class ActualLotInsertion implements LotInsertion {
    private DataFile sourceFile;
    private Lot lot;
    private String sublot;
    private Program program;
    private String partType;
    private String nodeName;
    private String testerType;
    private String operator;
    private long startTime;
    private long finishTime;
    private int partCount;
    private int goodCount;
    private int testCount;
    private long fileSize;
    /**
     * Null until computed or set; once set it is never recomputed.
     */
    private Double avgTestTime;
    private BinSummaryList hardBins = new BinSummaryList();
    /**
     * May be set to null, as for rows read back from the table; then the stored mean stands.
     */
    private DefaultPartResultHolder partResultHolder = new DefaultPartResultHolder();

    /**
     * Computed from the parts' test times the first time it is asked for, and kept.
     */
    @Override
    public Double getAvgTestTime() {
        // With no parts the mean is NaN, and that NaN is kept even if parts are added later; test
        // times 10 and 20 give 15.0.
        if (avgTestTime == null && partResultHolder != null) {
            avgTestTime = partResultHolder.getParts().stream().mapToLong(PartInsertion::getTestTime).average().orElse(Double.NaN);
        }
        return avgTestTime;
    }
}
