/*
 * Writes a data file as a two-element JSON array and reads it back in the same order. A null data
 * file and JSON null map to each other in both directions.
 */
package spry.model.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;

import spry.input.DataFile;

/**
 * A data file in JSON: [source file path, STDF path].
 */
public class DataFileTypeAdapter extends TypeAdapter<DataFile> {

    @Override
    public void write(JsonWriter out, DataFile df) throws IOException {
        if (df == null) {
            out.nullValue();
            return;
        }
        out.beginArray().value(df.getSourceFile().getPath()).value(df.getStdfFile()).endArray();
    }

    @Override
    public DataFile read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        in.beginArray();
        // Java evaluates arguments left to right, so the first string becomes the source path and
        // the second the STDF path, matching write.
        DataFile df = new DataFile(new File(in.nextString()), in.nextString());
        in.endArray();
        return df;
    }
}
