package spry.model.test;

/**
 * Which tests a full read keeps.
 */
public interface TestFilter {
    /**
     * True to keep the results of this test number.
     */
    boolean keepTest(long testNumber);
}
