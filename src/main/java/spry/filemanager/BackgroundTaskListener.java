package spry.filemanager;

/**
 * Told by the background processor when a batch of actions is done.
 */
interface BackgroundTaskListener {
    /**
     * Called once a whole batch of queued actions has run, not after each action.
     */
    void notifyUpdatesAreFinished();
}
