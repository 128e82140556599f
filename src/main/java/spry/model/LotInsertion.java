package spry.model;

import spry.input.DataFile;
import spry.model.part.DefaultPartResultHolder;

/**
 * What one data file adds of a lot: its summary values, its parts and its test statistics.
 */
public interface LotInsertion {
    DataFile getSourceFile();

    Lot getLot();

    /**
     * The table model sets this for every row it reads back.
     */
    void setLot(Lot lot);

    Program getProgram();

    /**
     * May be null, as for rows read back from the table.
     */
    DefaultPartResultHolder getPartResultHolder();

    /**
     * The mean test time of the parts, in milliseconds.
     */
    Double getAvgTestTime();
}
