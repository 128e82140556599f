package spry.model;

/**
 * Statistics of one test's results. T is the kind of group the results were taken over, such as
 * a tester site.
 */
public class BasicSummary<T> {
    private long testNumber;
    private String testName;
    private long count;
    private double sum;
    /**
     * NaN means no result yet; the first merged low and high replace it.
     */
    private double min = Double.NaN;
    private double max = Double.NaN;

    public BasicSummary(long testNumber, String testName) {
        this.testNumber = testNumber;
        this.testName = testName;
    }

    public void add(double value) {
        merge(1, value, value, value);
    }

    /**
     * Adds the statistics of count further results.
     */
    public void merge(long n, double total, double low, double high) {
        // add(2) then add(4) gives count 2, sum 6, mean 3.0, min 2 and max 4.
        count += n;
        sum += total;
        // A NaN low never replaces a min that is already set.
        min = Double.isNaN(min) || low < min ? low : min;
        max = Double.isNaN(max) || high > max ? high : max;
    }

    public long getTestNumber() {
        return testNumber;
    }

    public String getTestName() {
        return testName;
    }

    public long getCount() {
        return count;
    }

    public double getMean() {
        // NaN rather than a division by zero when there are no results.
        return count == 0 ? Double.NaN : sum / count;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }
}
