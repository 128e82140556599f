/*
 * Writes a part as one positional JSON array and reads it back field by field in the same order,
 * so write and read must always change together.
 */
package spry.model.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;

/**
 * A part in JSON, kept short since a file has many:
 * [head, site, part id, hard bin, soft bin, passed, test time, {test number: result}].
 */
public class PartInsertionTypeAdapter extends TypeAdapter<PartInsertion> {

    @Override
    public void write(JsonWriter out, PartInsertion p) throws IOException {
        // Head and site come first, then the scalar fields, then an object that maps each test
        // number, written as a string, to its result.
        out.beginArray().value(p.getHeadSite().getHead()).value(p.getHeadSite().getSite()).value(p.getPartId()).value(p.getHardBin())
                .value(p.getSoftBin()).value(p.isPassed()).value(p.getTestTime()).beginObject();
        for (Map.Entry<Long, Double> result : p.getResults().entrySet()) {
            out.name(result.getKey().toString()).value(result.getValue());
        }
        out.endObject().endArray();
    }

    @Override
    public PartInsertion read(JsonReader in) throws IOException {
        in.beginArray();
        // Arguments are read left to right in the write order; the results object is read only
        // after the part is constructed.
        PartInsertion p = new PartInsertion(new TesterHeadSite(in.nextInt(), in.nextInt()), in.nextString(), in.nextInt(), in.nextInt(), in.nextBoolean(),
                in.nextLong());
        in.beginObject();
        while (in.hasNext()) {
            // Test numbers come back from their string keys through Long.valueOf.
            p.getResults().put(Long.valueOf(in.nextName()), in.nextDouble());
        }
        in.endObject();
        in.endArray();
        return p;
    }
}
