/*
 * Turns a part result holder into an object with a parts array and a summaries array. Each element
 * is handed to the context, so the adapters registered for PartInsertion and BasicSummary do the
 * actual work. Only the combined summaries are written. On reading, each summary goes back into
 * the combined map under its test number.
 */
package spry.model.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import spry.model.BasicSummary;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;

/**
 * Parts and test statistics in JSON: {"parts": [...], "summaries": [...]}.
 */
public class DefaultPartResultHolderTypeAdapter implements JsonSerializer<DefaultPartResultHolder>, JsonDeserializer<DefaultPartResultHolder> {

    @Override
    public JsonElement serialize(DefaultPartResultHolder holder, Type type, JsonSerializationContext context) {
        JsonArray parts = new JsonArray();
        // Passing PartInsertion.class explicitly makes the context use the adapter registered for
        // that type.
        holder.getParts().forEach(p -> parts.add(context.serialize(p, PartInsertion.class)));
        JsonArray summaries = new JsonArray();
        holder.getBasicSummaryList().getCombinedSummaries().values().forEach(s -> summaries.add(context.serialize(s, BasicSummary.class)));
        JsonObject o = new JsonObject();
        o.add("parts", parts);
        o.add("summaries", summaries);
        return o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public DefaultPartResultHolder deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        DefaultPartResultHolder holder = new DefaultPartResultHolder();
        JsonObject o = json.getAsJsonObject();
        // Both arrays must be present: getAsJsonArray gives null for a missing member, and forEach
        // on null then throws.
        o.getAsJsonArray("parts").forEach(p -> holder.getParts().add(context.deserialize(p, PartInsertion.class)));
        o.getAsJsonArray("summaries").forEach(s -> {
            BasicSummary<TesterHeadSite> summary = context.deserialize(s, BasicSummary.class);
            // The map is keyed by test number, so when two summaries in the JSON share a number,
            // only the later one is kept.
            holder.getBasicSummaryList().getCombinedSummaries().put(summary.getTestNumber(), summary);
        });
        return holder;
    }
}
