/*
 * Converts bin counts to and from a JSON object whose keys are bin numbers as strings and whose
 * values are part counts. deserialize fills the counts map of a fresh list directly.
 */
package spry.model.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

import spry.model.bin.BinSummaryList;

/**
 * Bin counts in JSON: {bin: part count}.
 */
public class BinSummaryListGsonAdapter implements JsonSerializer<BinSummaryList>, JsonDeserializer<BinSummaryList> {

    @Override
    public JsonElement serialize(BinSummaryList bins, Type type, JsonSerializationContext context) {
        JsonObject o = new JsonObject();
        // JSON keys must be strings, so each bin number goes in as its toString form; bin 5 with
        // 120 parts gives "5": 120.
        bins.getCounts().forEach((bin, count) -> o.addProperty(bin.toString(), count));
        return o;
    }

    @Override
    public BinSummaryList deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        BinSummaryList bins = new BinSummaryList();
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
            // Keys are parsed back with Integer.valueOf, so a non-numeric key throws
            // NumberFormatException.
            bins.getCounts().put(Integer.valueOf(e.getKey()), e.getValue().getAsInt());
        }
        return bins;
    }
}
