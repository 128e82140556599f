/*
 * Checks how the background processor orders its work. Priority actions run before queued ones and
 * remove the queued actions aimed at their target. Listeners are told once when a batch ends.
 */
package spry.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StdfBackgroundProcessorTest {

    /** Priority actions run first, drop queued actions of their target, and listeners hear once a batch. */
    @Test
    void runsPriorityFirstAndTellsListenersOnce() throws Exception {
        StdfBackgroundProcessor sbp = StdfBackgroundProcessor.getInstance();
        List<String> ran = new CopyOnWriteArrayList<>();
        CountDownLatch told = new CountDownLatch(1);
        List<String> notices = new CopyOnWriteArrayList<>();
        sbp.addListener(() -> {
            notices.add("done");
            told.countDown();
        });
        sbp.addAction("a", ran::add);
        sbp.addAction("b", ran::add);
        // An array target that contains "b" is dropped along with the plain "b" action, so neither
        // "b" nor "b[]" appears in the result.
        sbp.addAction(new String[] { "b", "x" }, t -> ran.add("b[]"));
        sbp.addPriorityAction("b", t -> ran.add("remove " + t));
        sbp.runInBackground();
        told.await(10, TimeUnit.SECONDS);
        // Waits a little longer after the first notice so that a second one, if sent, would be
        // counted.
        Thread.sleep(500);
        // The priority action ran first, and of the three queued actions only the one for "a"
        // remained.
        assertEquals(List.of("remove b", "a"), ran);
        assertEquals(1, notices.size());
    }
}
