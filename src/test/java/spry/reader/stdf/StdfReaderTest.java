/*
 * These tests check `StdfReader` on bytes written by `StdfWriter`. Each record is turned into its
 * name and field map. The FAR's CPU type sets the byte order of every later record, trailing
 * optional fields may be left out, and a record that is cut short or input that is not STDF throws
 * `IOException`.
 */
package spry.reader.stdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import spry.input.DataFile;
import spry.stdf.converter.StdfWriter;

class StdfReaderTest {

    private static List<String> read(byte[] bytes) throws IOException {
        List<String> records = new ArrayList<>();
        // An anonymous subclass overrides `onRecord` to keep each record as its name followed by
        // the field map's text, in reading order.
        new StdfReader() {
            @Override
            protected void onRecord(String name, Map<String, Object> fields) {
                records.add(name + fields);
            }
        }.readFile(new ByteArrayInputStream(bytes), new DataFile(new File("t.stdf")));
        return records;
    }

    private static byte[] lot(int cpuType) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StdfWriter w = new StdfWriter(out);
        // The CPU type is the FAR's first field; the tests write 1 for big-endian and 2 for
        // little-endian data.
        w.write("FAR", cpuType, 4);
        w.write("MIR", 1700000000L, 1700000001L, 1, "P", " ", " ", 300, " ", "LOT1");
        w.write("PRR", 1, 2, 8, 3, 40000, 5);
        return out.toByteArray();
    }

    @Test
    void byteOrderComesFromTheFar() throws IOException {
        byte[] big = lot(1);
        // The FAR's record length is 2, so big-endian data starts with bytes 0 and 2, while
        // little-endian would start with 2.
        assertEquals(0, big[0], "big-endian length");
        List<String> records = read(big);
        // The MIR and PRR, at indexes 1 and 2, read the same in both byte orders; the FAR is left
        // out because its CPU type differs.
        assertEquals(read(lot(2)).subList(1, 3), records.subList(1, 3));
        assertEquals("MIR{SETUP_T=1700000000, START_T=1700000001, STAT_NUM=1, MODE_COD=P, RTST_COD= , PROT_COD= , BURN_TIM=300, CMOD_COD= , LOT_ID=LOT1}",
                records.get(1));
    }

    /** Trailing optional fields may be left out; the record ends there. */
    @Test
    void truncatedOptionalFieldsAreLeftOut() throws IOException {
        // Only six PRR fields were written, so the map ends at SOFT_BIN with no later fields.
        assertEquals("PRR{HEAD_NUM=1, SITE_NUM=2, PART_FLG=8, NUM_TEST=3, HARD_BIN=40000, SOFT_BIN=5}", read(lot(2)).get(2));
    }

    @Test
    void recordCutShortOrNotStdfFails() throws IOException {
        byte[] bytes = lot(2);
        // Dropping the last two bytes cuts the PRR short.
        assertThrows(IOException.class, () -> read(Arrays.copyOf(bytes, bytes.length - 2)));
        assertThrows(IOException.class, () -> read("not stdf".getBytes()));
    }
}
