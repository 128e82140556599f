package spry.reader.stdf;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import spry.input.DataFile;

/**
 * Reads STDF V4 files. Each record has a header of REC_LEN (U2), REC_TYP (U1) and REC_SUB (U1);
 * the byte order is taken from the CPU_TYPE of the FAR, the first record (2 is little-endian).
 * The records the model uses are decoded into their fields and handed to {@link #onRecord}; the
 * others are skipped. A record may end before its last fields, which are then left out.
 */
public class StdfReader {
    private static Logger logger = Logger.getLogger("spry.reader");
    private static BigInteger apiKey;

    /**
     * Name, REC_TYP, REC_SUB and the fields read, each NAME:TYPE, in file order.
     */
    public static final String[] RECORDS = {
            "FAR 0 10 CPU_TYPE:U1 STDF_VER:U1",
            "MIR 1 10 SETUP_T:U4 START_T:U4 STAT_NUM:U1 MODE_COD:C1 RTST_COD:C1 PROT_COD:C1 BURN_TIM:U2 CMOD_COD:C1"
                    + " LOT_ID:Cn PART_TYP:Cn NODE_NAM:Cn TSTR_TYP:Cn JOB_NAM:Cn JOB_REV:Cn SBLOT_ID:Cn OPER_NAM:Cn",
            "MRR 1 20 FINISH_T:U4",
            "PIR 5 10 HEAD_NUM:U1 SITE_NUM:U1",
            "PRR 5 20 HEAD_NUM:U1 SITE_NUM:U1 PART_FLG:B1 NUM_TEST:U2 HARD_BIN:U2 SOFT_BIN:U2 X_COORD:I2 Y_COORD:I2 TEST_T:U4 PART_ID:Cn",
            "TSR 10 30 HEAD_NUM:U1 SITE_NUM:U1 TEST_TYP:C1 TEST_NUM:U4 EXEC_CNT:U4 FAIL_CNT:U4 ALRM_CNT:U4 TEST_NAM:Cn SEQ_NAME:Cn"
                    + " TEST_LBL:Cn OPT_FLAG:B1 TEST_TIM:R4 TEST_MIN:R4 TEST_MAX:R4 TST_SUMS:R4 TST_SQRS:R4",
            "PTR 15 10 TEST_NUM:U4 HEAD_NUM:U1 SITE_NUM:U1 TEST_FLG:B1 PARM_FLG:B1 RESULT:R4 TEST_TXT:Cn" };

    /**
     * Key is REC_TYP << 8 | REC_SUB; for example, PTR 15 10 gives 15 * 256 + 10 = 3850.
     */
    private static final Map<Integer, String[]> BY_TYPE = new HashMap<>();
    static {
        for (String r : RECORDS) {
            String[] parts = r.split(" ");
            // The split spec is kept whole, so spec[0] is the name and fields start at index 3.
            BY_TYPE.put(Integer.parseInt(parts[1]) << 8 | Integer.parseInt(parts[2]), parts);
        }
    }

    /**
     * The key is kept for the reader; nothing checks it here.
     */
    public static void setApiKey(BigInteger key) {
        apiKey = key;
    }

    /**
     * The spec of a record by name: name, REC_TYP, REC_SUB, then the fields.
     */
    public static String[] getSpec(String name) {
        // The trailing space keeps "PR" from matching "PRR"; an unknown name throws
        // NoSuchElementException.
        return Arrays.stream(RECORDS).filter(r -> r.startsWith(name + " ")).findFirst().orElseThrow().split(" ");
    }

    /**
     * Reads every record of the stream, handing the known ones to onRecord.
     * 
     * @throws IOException when the stream is not STDF or ends inside a record
     */
    public void readFile(InputStream in, DataFile file) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] header = new byte[4];
        ByteOrder order = null;
        while (true) {
            // The stream may end only between records; an end inside the header throws
            // EOFException from readFully.
            int first = din.read();
            if (first < 0) {
                break;
            }
            header[0] = (byte) first;
            din.readFully(header, 1, 3);
            // The FAR's first byte, CPU_TYPE, is read before its length, which is in that order.
            byte[] body = new byte[0];
            try {
                if (order == null) {
                    // Only the first record is checked, and only for type 0 10.
                    if (header[2] != 0 || header[3] != 10) {
                        throw new IOException(file + " is not an STDF file");
                    }
                    // CPU_TYPE is taken before REC_LEN so the byte order is known; it stays as the
                    // first body byte so the FAR still decodes.
                    body = new byte[] { din.readByte() };
                    // Every value but 2 is read as big-endian.
                    order = body[0] == 2 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
                }
                int read = body.length;
                // REC_LEN is unsigned, up to 65535; max keeps the CPU_TYPE byte when a FAR claims
                // length 0. For example, the header bytes 02 00 00 0A read little-endian give a
                // length of 2.
                body = Arrays.copyOf(body, Math.max(ByteBuffer.wrap(header, 0, 2).order(order).getShort() & 0xffff, read));
                // Records that will be skipped are still read in full, to get past them.
                din.readFully(body, read, body.length - read);
            } catch (EOFException eof) {
                throw new IOException(file + " ends inside a record");
            }
            // Masking makes both bytes unsigned, so a type above 127 still gives its positive key.
            String[] spec = BY_TYPE.get((header[2] & 0xff) << 8 | (header[3] & 0xff));
            if (spec != null) {
                onRecord(spec[0], decode(spec, ByteBuffer.wrap(body).order(order)));
            }
        }
        logger.fine("Read " + file);
    }

    /**
     * Decodes the fields of a record in order, stopping where the record ends.
     */
    private static Map<String, Object> decode(String[] spec, ByteBuffer buf) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 3; i < spec.length; i++) {
            String[] field = spec[i].split(":");
            String type = field[1];
            // A Cn field needs only its length byte to start; other types take their size from the
            // digit, so U4 is 4 bytes.
            int size = type.equals("Cn") ? 1 : type.charAt(1) - '0';
            // Fields after the first one that does not fit are left out of the map, not defaulted.
            if (buf.remaining() < size) {
                break;
            }
            Object value;
            switch (type) {
            case "U1":
            case "B1":
                value = buf.get() & 0xff;
                break;
            case "U2":
                value = buf.getShort() & 0xffff;
                break;
            case "U4":
                // U4 is kept as a long because it can exceed int; for example, 0xFFFFFFFF gives
                // 4294967295.
                value = buf.getInt() & 0xffffffffL;
                break;
            case "I2":
                // I2 is signed, so no mask is applied.
                value = (int) buf.getShort();
                break;
            case "R4":
                value = (double) buf.getFloat();
                break;
            case "C1":
                value = String.valueOf((char) (buf.get() & 0xff));
                break;
            default: // Cn: a length byte, then the characters
                // The length is clipped to what is left, so a cut-off Cn gives a shorter string
                // instead of an exception.
                byte[] chars = new byte[Math.min(buf.get() & 0xff, buf.remaining())];
                buf.get(chars);
                // ISO-8859-1 maps each byte to one character, so no byte is lost or rejected.
                value = new String(chars, StandardCharsets.ISO_8859_1);
            }
            fields.put(field[0], value);
        }
        return fields;
    }

    /**
     * Called for each record the model uses, with its fields by name. Here it does nothing.
     */
    protected void onRecord(String name, Map<String, Object> fields) {
    }
}
