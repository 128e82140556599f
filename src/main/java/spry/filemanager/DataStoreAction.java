package spry.filemanager;

import java.util.function.Consumer;

/**
 * An action queued on the background processor, and what it acts on.
 */
class DataStoreAction<T> {
    T target;
    /**
     * Applied to target when the processor takes this action from its queue.
     */
    Consumer<T> action;
}
