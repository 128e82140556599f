package spry.stdf.converter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import spry.filemanager.ReportRunner;
import spry.input.DataFile;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;

/**
 * Makes chart reports: a PNG bar chart of the yield of each data file, in the report folder.
 */
public class ChartRunner {
    private static Logger logger = Logger.getLogger("spry.stdf");

    /**
     * Takes "-report NAME -inputfiles LIST", LIST a file naming one data file a line, and writes
     * the report NAME.png. The mode is not used by this runner.
     */
    public static void processCommandLine(String[] args, int mode) throws IOException {
        String report = null;
        File inputFiles = null;
        // The bound needs a value after each flag, so a flag given last with nothing after it is
        // ignored; any other word is skipped.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-report")) {
                report = args[++i];
            } else if (args[i].equals("-inputfiles")) {
                inputFiles = new File(args[++i]);
            }
        }
        if (report == null || inputFiles == null) {
            throw new IllegalArgumentException("Usage: -report NAME -inputfiles LIST");
        }
        List<LotInsertion> insertions = new ArrayList<>();
        for (String line : Files.readAllLines(inputFiles.toPath())) {
            // Blank lines are skipped and each line is trimmed, so a list with trailing spaces or
            // empty lines still works.
            if (!line.isBlank()) {
                // One data file can give several lot insertions, and each one becomes its own bar.
                insertions.addAll(DataStoreFactory.getInstance().loadDataFile(new DataFile(new File(line.trim())), null, ReportRunner.keepNoTestsFilter, false, false)
                        .getLotInsertions());
            }
        }
        drawYieldChart(report, insertions);
    }

    /**
     * Draws one bar a lot insertion, its height the part of its parts that passed, and writes it
     * to the report folder as name.png.
     */
    public static File drawYieldChart(String name, List<LotInsertion> insertions) throws IOException {
        File reportDir = ReportRunner.getReportRunner().getReportDir();
        reportDir.mkdirs();
        int barWidth = 120;
        int height = 400;
        int top = 40;
        // The base line is at y 340, so a full bar is base - top = 300 px high.
        int base = height - 60;
        // Each bar takes 120 px, plus a 60 px margin, and the image is at least 300 px wide: 5
        // files give 660 px, and no files give a 300 px chart with only the axis.
        BufferedImage image = new BufferedImage(Math.max(barWidth * insertions.size() + 60, 300), height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        // A TYPE_INT_RGB image starts black, so the white background must be painted before
        // anything else.
        g.fillRect(0, 0, image.getWidth(), height);
        g.setColor(Color.BLACK);
        g.drawString(name + ": yield by file", 30, 20);
        g.drawLine(30, base, image.getWidth() - 10, base);
        for (int i = 0; i < insertions.size(); i++) {
            double yield = getYield(insertions.get(i));
            int x = 40 + i * barWidth;
            // A yield of 0.75 gives round(0.75 * 300) = 225 px.
            int barHeight = (int) Math.round(yield * (base - top));
            g.setColor(new Color(70, 130, 180));
            // The bar is 100 px wide, which leaves a 20 px gap before the next bar.
            g.fillRect(x, base - barHeight, barWidth - 20, barHeight);
            g.setColor(Color.BLACK);
            g.drawString(String.format("%.1f%%", yield * 100), x, base - barHeight - 5);
            g.drawString(insertions.get(i).getSourceFile().getSourceFile().getName(), x, base + 20);
        }
        g.dispose();
        File png = new File(reportDir, name + ".png");
        ImageIO.write(image, "png", png);
        logger.info("Wrote " + png.getAbsolutePath());
        return png;
    }

    /**
     * Good parts over all parts, 0 with no parts.
     */
    private static double getYield(LotInsertion li) {
        // The empty check keeps 0 / 0.0 from giving NaN.
        return li.getPartResultHolder().getParts().isEmpty() ? 0
                : li.getPartResultHolder().getParts().stream().filter(p -> p.isPassed()).count() / (double) li.getPartResultHolder().getParts().size();
    }
}
