package spry.stdf.converter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.util.FileUtils;
import spry.util.Pair;

/**
 * Converters from other data file formats to STDF, by file extension. Each takes the source file
 * and the folder to write into, and gives the STDF written, or null when the source cannot be
 * converted.
 */
public class FormatConverters {
    private static FormatConverters instance = new FormatConverters();
    private static Logger logger = Logger.getLogger("spry.stdf");
    /**
     * Keys are lower-case, as FileUtils.getOriginalExtension returns them. Map.of gives a map that
     * cannot be changed.
     */
    private Map<String, BiFunction<File, File, Pair<DataFile, DataStore>>> converters = Map.of("csv", FormatConverters::csvToStdf);

    public static FormatConverters getInstance() {
        return instance;
    }

    public BiFunction<File, File, Pair<DataFile, DataStore>> getConverter(String extension) {
        return converters.get(extension);
    }

    /**
     * A CSV of one lot: a header row "Part_ID,Hard_Bin,test name,...", then one row a part with
     * its id, its hard bin (1 passes) and its result of each test. Tests are numbered 1, 2, ... in
     * column order, the lot is the file's base name, and all parts are on head 1, site 1.
     */
    private static Pair<DataFile, DataStore> csvToStdf(File csv, File outDir) {
        File stdf = new File(outDir, FileUtils.getBaseName(csv) + ".stdf");
        try {
            List<String> lines = Files.readAllLines(csv.toPath());
            // An empty file fails at get(0), and the catch below turns that into null.
            String[] header = lines.get(0).split(",");
            if (header.length < 2) {
                throw new IllegalArgumentException("no Part_ID and Hard_Bin columns");
            }
            List<BasicSummary<Void>> stats = new ArrayList<>();
            for (int t = 2; t < header.length; t++) {
                stats.add(new BasicSummary<>(t - 1, header[t].trim()));
            }
            // lastModified is in ms, and the MIR times are in seconds. It is 0 when the file
            // cannot be read.
            long time = csv.lastModified() / 1000;
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(stdf))) {
                StdfWriter w = new StdfWriter(out);
                // CPU_TYPE 2 makes the writer use little-endian, and 4 is the STDF version.
                w.write("FAR", 2, 4);
                w.write("MIR", time, time, 1, "P", " ", " ", 0, " ", FileUtils.getBaseName(csv), "", "", "", "", "", "", "");
                for (String line : lines.subList(1, lines.size())) {
                    if (line.isBlank()) {
                        continue;
                    }
                    // With -1, trailing empty cells are kept, so a row ending in a comma has one
                    // cell more and fails the check below.
                    String[] cells = line.split(",", -1);
                    if (cells.length != header.length) {
                        throw new IllegalArgumentException("row has " + cells.length + " cells, header " + header.length);
                    }
                    int bin = Integer.parseInt(cells[1].trim());
                    w.write("PIR", 1, 1);
                    for (BasicSummary<Void> s : stats) {
                        double result = Double.parseDouble(cells[(int) s.getTestNumber() + 1].trim());
                        s.add(result);
                        w.write("PTR", s.getTestNumber(), 1, 1, 0, 0, result, s.getTestName());
                    }
                    // PART_FLG 8 marks a failed part, and only hard bin 1 passes. The fourth value
                    // is the number of tests.
                    w.write("PRR", 1, 1, bin == 1 ? 0 : 8, stats.size(), bin, bin, 0, 0, 0, cells[0].trim());
                }
                for (BasicSummary<Void> s : stats) {
                    // HEAD_NUM 255 makes this a summary over all heads. TEST_SUM is mean * count,
                    // the sum of the results: 1.5, 2.5 and 3.5 give 7.5.
                    w.write("TSR", 255, 1, "P", s.getTestNumber(), s.getCount(), 0, 0, s.getTestName(), "", "", 0, 0, s.getMin(), s.getMax(),
                            s.getMean() * s.getCount(), 0);
                }
                w.write("MRR", time);
            }
            // No data store is loaded here, so the second value is always null.
            return new Pair<>(new DataFile(stdf), null);
        } catch (Exception e) {
            logger.warning("Could not convert " + csv + ": " + e);
            // A failed row, such as a bin that is not a number, leaves no partial STDF behind.
            stdf.delete();
            return null;
        }
    }
}
