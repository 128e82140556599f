/*
 * Serves as the record callback of the STDF reader. readFile resets all per-file state, lets the
 * base reader call onRecord for each record, and then fills in the lot insertion's counts and
 * statistics from what was gathered. The PTR results of each part wait in openParts, keyed by head
 * and site, from a PIR until the PRR for the same head and site closes the part. The statistics
 * come from one of three maps, chosen only after the whole file has been read. Calling readFile
 * again replaces the previous lot insertion.
 */
package spry.stdf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import spry.input.DataFile;
import spry.model.ActualLotInsertion;
import spry.model.BasicSummary;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.Program;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.test.TestFilter;
import spry.output.JsonExport;
import spry.reader.stdf.StdfReader;

/**
 * Builds the lot insertion of an STDF file from its records: the lot and program from the MIR,
 * the part and good counts and the hard bins from the PRRs, the finish time from the MRR, and
 * the test statistics from the TSRs, or from each PTR result when all statistics are asked for.
 * When given an output file, it writes the lot insertion there as JSON.
 */
public class StdfSummarizer extends StdfReader {
    private File output;
    private boolean calcAllStats;
    private boolean keepParts;
    private TestFilter testFilter;
    /**
     * Rebuilt by each readFile call, and null before the first one.
     */
    private ActualLotInsertion li;
    /**
     * Results of parts opened by a PIR and not yet closed by a PRR, with at most one open part per
     * head and site.
     */
    private Map<TesterHeadSite, Map<Long, Double>> openParts;
    /**
     * The first TEST_TXT seen for each test number, used to name summaries built from PTRs.
     */
    private Map<Long, String> testNames;
    /**
     * These three maps are TreeMaps keyed by test number, so summaries come out in ascending test
     * order.
     */
    private Map<Long, BasicSummary<TesterHeadSite>> ptrStats;
    private Map<Long, BasicSummary<TesterHeadSite>> siteTsrStats;
    private Map<Long, BasicSummary<TesterHeadSite>> allSiteTsrStats;

    public StdfSummarizer(File output, boolean calcAllStats) {
        this.output = output;
        this.calcAllStats = calcAllStats;
    }

    /**
     * Keeps the parts, with the results of the tests the filter keeps (all when it is null).
     */
    public void keepParts(TestFilter filter) {
        // Without this call, parts are still built so they can be counted, but they are cleared at
        // the end of readFile.
        keepParts = true;
        testFilter = filter;
    }

    public LotInsertion getLotInsertion() {
        return li;
    }

    @Override
    public void readFile(InputStream in, DataFile file) throws IOException {
        li = new ActualLotInsertion();
        openParts = new HashMap<>();
        testNames = new HashMap<>();
        ptrStats = new TreeMap<>();
        siteTsrStats = new TreeMap<>();
        allSiteTsrStats = new TreeMap<>();
        // Must run after the maps are reset, because onRecord writes into them during this call.
        super.readFile(in, file);

        li.setSourceFile(file);
        // Uses the length on disk of the source file.
        li.setFileSize(file.getSourceFile().length());
        List<PartInsertion> parts = li.getPartResultHolder().getParts();
        li.setPartCount(parts.size());
        // Good parts are the PRRs marked as passed; 100 PRRs with 7 failing give 93.
        li.setGoodCount((int) parts.stream().filter(PartInsertion::isPassed).count());
        parts.forEach(p -> li.getHardBins().add(p.getHardBin()));
        li.getAvgTestTime();
        // Site 255 summaries cover all sites; without them the per-site ones are combined.
        Map<Long, BasicSummary<TesterHeadSite>> stats = calcAllStats ? ptrStats : allSiteTsrStats.isEmpty() ? siteTsrStats : allSiteTsrStats;
        // With calcAllStats, the PTR-based summaries are used whatever TSRs exist. Otherwise the
        // head-255 TSRs are used when any were read, and the per-site TSRs when none were.
        li.getPartResultHolder().getBasicSummaryList().getCombinedSummaries().putAll(stats);
        // The test count is the number of distinct test numbers in the chosen map.
        li.setTestCount(stats.size());
        if (!keepParts) {
            // Parts are cleared after the counts and hard bins are taken, so those stay correct
            // without the parts.
            parts.clear();
        }
        if (output != null) {
            // The output file is overwritten and holds a one-element JSON array.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(output))) {
                JsonExport.exportLi(Collections.singletonList(li), bw);
            }
        }
    }

    @Override
    protected void onRecord(String name, Map<String, Object> f) {
        // Built for every record; a record without head and site fields gets 0, 0 from num.
        TesterHeadSite hs = new TesterHeadSite((int) num(f, "HEAD_NUM"), (int) num(f, "SITE_NUM"));
        switch (name) {
        case "MIR":
            // STDF times are seconds since the epoch, so they are scaled to milliseconds.
            li.setStartTime(num(f, "START_T") * 1000L);
            li.setLot(new Lot(text(f, "LOT_ID")));
            li.setPartType(text(f, "PART_TYP"));
            li.setNodeName(text(f, "NODE_NAM"));
            li.setTesterType(text(f, "TSTR_TYP"));
            li.setProgram(new Program(text(f, "JOB_NAM"), text(f, "JOB_REV")));
            li.setSublot(text(f, "SBLOT_ID"));
            li.setOperator(text(f, "OPER_NAM"));
            break;
        case "MRR":
            li.setFinishTime(num(f, "FINISH_T") * 1000L);
            break;
        case "PIR":
            // A new PIR for the same head and site replaces any part still open there.
            openParts.put(hs, new TreeMap<>());
            break;
        case "PTR":
            long test = num(f, "TEST_NUM");
            // Only the first text seen for a test is kept; later PTRs for that test, possibly with
            // empty text, do not overwrite it.
            testNames.putIfAbsent(test, text(f, "TEST_TXT"));
            Double result = (Double) f.get("RESULT");
            // A PTR cut off before RESULT is skipped, as is a test the filter drops; its name has
            // still been recorded above.
            if (result == null || testFilter != null && !testFilter.keepTest(test)) {
                break;
            }
            if (calcAllStats) {
                // The summary takes its name from testNames, which holds an entry for this test
                // from the line above.
                ptrStats.computeIfAbsent(test, t -> new BasicSummary<>(t, testNames.get(t))).add(result);
            }
            // Results for a head and site with no open PIR are dropped.
            if (keepParts && openParts.containsKey(hs)) {
                openParts.get(hs).put(test, result);
            }
            break;
        case "PRR":
            // Bit 3 is set for a failed part, bit 4 when the part has no pass/fail indication.
            PartInsertion part = new PartInsertion(hs, text(f, "PART_ID"), (int) num(f, "HARD_BIN"), (int) num(f, "SOFT_BIN"), (num(f, "PART_FLG") & 0x18) == 0,
                    num(f, "TEST_T"));
            // A part that no PIR opened gets no results; if a test repeats within one part, the
            // last result wins.
            part.getResults().putAll(openParts.getOrDefault(hs, Collections.emptyMap()));
            openParts.remove(hs);
            li.getPartResultHolder().getParts().add(part);
            break;
        case "TSR":
            long tsrTest = num(f, "TEST_NUM");
            // A head number of 255 sends the summary to the all-sites map, which keeps it apart
            // from the per-site ones.
            Map<Long, BasicSummary<TesterHeadSite>> tsrs = hs.getHead() == 255 ? allSiteTsrStats : siteTsrStats;
            // Every TSR for the same test merges into one summary, named from the TEST_NAM of the
            // first TSR seen.
            tsrs.computeIfAbsent(tsrTest, t -> new BasicSummary<>(t, text(f, "TEST_NAM"))).merge(num(f, "EXEC_CNT"), real(f, "TST_SUMS"), real(f, "TEST_MIN"),
                    real(f, "TEST_MAX"));
            break;
        default:
            break;
        }
    }

    private static long num(Map<String, Object> f, String field) {
        Object v = f.get(field);
        // A missing field reads as 0, so a record cut off early still yields a value.
        return v == null ? 0 : ((Number) v).longValue();
    }

    private static double real(Map<String, Object> f, String field) {
        Object v = f.get(field);
        // A missing real field gives NaN rather than 0.
        return v == null ? Double.NaN : (Double) v;
    }

    private static String text(Map<String, Object> f, String field) {
        Object v = f.get(field);
        // A missing text field gives an empty string, never null.
        return v == null ? "" : (String) v;
    }
}
