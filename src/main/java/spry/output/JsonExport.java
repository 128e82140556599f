/*
 * Builds a Gson with the compact adapters for bins, part holders, parts and data files, then
 * writes the whole list to the writer as one JSON array.
 */
package spry.output;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Writer;
import java.util.List;

import spry.input.DataFile;
import spry.model.LotInsertion;
import spry.model.bin.BinSummaryList;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;
import spry.model.util.BinSummaryListGsonAdapter;
import spry.model.util.DataFileTypeAdapter;
import spry.model.util.DefaultPartResultHolderTypeAdapter;
import spry.model.util.PartInsertionTypeAdapter;

/**
 * Writes lot insertions as JSON, in the form StdfScanClient.readJsonFile reads back.
 */
public class JsonExport {

    public static void exportLi(List<LotInsertion> insertions, Writer w) {
        // serializeSpecialFloatingPointValues allows NaN and infinities to be written, such as the
        // NaN that StdfSummarizer uses for missing TSR values.
        Gson gson = new GsonBuilder().registerTypeAdapter(BinSummaryList.class, new BinSummaryListGsonAdapter()).registerTypeAdapter(DefaultPartResultHolder.class,
                new DefaultPartResultHolderTypeAdapter()).registerTypeAdapter(PartInsertion.class, new PartInsertionTypeAdapter())
                .registerTypeAdapter(DataFile.class, new DataFileTypeAdapter()).serializeSpecialFloatingPointValues().create();
        // toArray gives an Object array, so Gson chooses each element's adapter from its runtime
        // class. The writer is neither flushed nor closed here.
        gson.toJson(insertions.toArray(), w);
    }
}
