package spry.stdf.converter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import spry.reader.stdf.StdfReader;

/**
 * Writes STDF V4 records in the layout StdfReader reads. The byte order follows the CPU_TYPE
 * given to the FAR, as in the reader (2 is little-endian).
 */
public class StdfWriter {
    private OutputStream out;
    /**
     * Records written before a FAR use little-endian.
     */
    private ByteOrder order = ByteOrder.LITTLE_ENDIAN;

    public StdfWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes a record with its first fields given in order: numbers for numeric fields, strings
     * for character fields. Fields not given are left out of the record.
     */
    public void write(String record, Object... values) throws IOException {
        String[] spec = StdfReader.getSpec(record);
        if (record.equals("FAR")) {
            // The order is set before the FAR body is built, so the FAR itself and every later
            // record use it. values[0] is CPU_TYPE.
            order = ((Number) values[0]).intValue() == 2 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        }
        // REC_LEN is a U2, so a body can hold no more than 65535 bytes.
        ByteBuffer body = ByteBuffer.allocate(65535).order(order);
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            switch (spec[i + 3].split(":")[1]) {
            case "U1":
            case "B1":
                body.put(((Number) v).byteValue());
                break;
            case "U2":
            case "I2":
                body.putShort(((Number) v).shortValue());
                break;
            case "U4":
                // The value goes through long so that unsigned values above Integer.MAX_VALUE keep
                // their low 32 bits.
                body.putInt((int) ((Number) v).longValue());
                break;
            case "R4":
                body.putFloat(((Number) v).floatValue());
                break;
            case "C1":
                body.put((byte) v.toString().charAt(0));
                break;
            default: // Cn
                byte[] chars = v.toString().getBytes(StandardCharsets.ISO_8859_1);
                // A Cn field is one length byte and then ISO-8859-1 bytes; "" writes a single 0
                // byte.
                body.put((byte) chars.length).put(chars);
            }
        }
        ByteBuffer header = ByteBuffer.allocate(4).order(order);
        // REC_LEN counts the body only, not these 4 header bytes.
        header.putShort((short) body.position()).put((byte) Integer.parseInt(spec[1])).put((byte) Integer.parseInt(spec[2]));
        out.write(header.array());
        out.write(body.array(), 0, body.position());
    }
}
