package spry.stdf.converter;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import spry.stdf.StdfFileFilter;

/**
 * Watches folders for new and deleted files with a java.nio WatchService. Folders are added
 * with registerDir, which may be called from any thread, including from inside the onNew
 * callback while run() is polling. Sub-folders are not watched by themselves: they are
 * reported to onNew, and the caller registers them.
 */
public class StdfMonitor implements Runnable {

    private static final Logger logger = Logger.getLogger("spry.stdf.converter");

    private final Path root;
    private final Predicate<Path> onNew;
    private final Consumer<Path> onDelete;
    private final WatchService watcher;
    /**
     * This maps each key back to its folder, because event contexts are names relative to that
     * folder.
     */
    private final Map<WatchKey, Path> keys = new ConcurrentHashMap<>();
    /**
     * A second set is kept, apart from keys, so registerDir can claim a folder before it registers
     * the folder.
     */
    private final Set<Path> watched = ConcurrentHashMap.newKeySet();
    private volatile FileFilter filter = new StdfFileFilter();
    private volatile boolean running = true;

    /**
     * Nothing is read from the file system here, so root need not exist (an S3 store).
     *
     * @param root the store's top folder, used only in log lines; it is not registered here
     * @param onNew called with each new sub-folder and each new file the filter accepts; its
     *              result is ignored
     * @param unused not used; the only caller passes null
     * @param onDelete called with each entry deleted from a watched folder
     */
    public StdfMonitor(Path root, Predicate<Path> onNew, Consumer<Path> unused, Consumer<Path> onDelete) {
        this.root = root;
        this.onNew = onNew;
        this.onDelete = onDelete;
        try {
            this.watcher = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sets the filter that decides which new files are reported; default a StdfFileFilter. */
    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }

    /** Whether dir has been registered and is still watched. */
    public boolean watchingPath(Path dir) {
        return watched.contains(dir);
    }

    /**
     * Watches dir for created and deleted entries, then reports to onNew every sub-folder and
     * every file the filter accepts that it already holds. A folder already watched is skipped.
     */
    public void registerDir(Path dir) {
        // The add is atomic, so two threads registering the same folder cannot both watch it and
        // report its contents twice.
        if (!watched.add(dir)) {
            return;
        }
        try {
            keys.put(dir.register(watcher, ENTRY_CREATE, ENTRY_DELETE), dir);
        } catch (IOException | ClosedWatchServiceException e) {
            // The claim is dropped so a later call can try again.
            watched.remove(dir);
            logger.warning("Cannot watch " + dir + ": " + e);
            return;
        }
        logger.fine("Watching " + dir);
        // The folder is listed only after it is registered, so an entry made in between is not
        // missed, though it may then reach onNew twice. listFiles gives null if dir is not a
        // folder or cannot be read.
        File[] children = dir.toFile().listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() || filter.accept(child)) {
                    onNew.test(child.toPath());
                }
            }
        }
    }

    /** Makes run() return within about a second. */
    public void endLoop() {
        running = false;
    }

    /** Polls for events until endLoop is called, then closes the WatchService. */
    @Override
    public void run() {
        logger.fine("Monitor started for " + root);
        try {
            while (running) {
                // The one-second timeout makes the loop check running at least once a second.
                WatchKey key = watcher.poll(1, TimeUnit.SECONDS);
                if (key == null) {
                    continue;
                }
                // This is null when events come in before registerDir has stored the key; those
                // events are logged as missed.
                Path dir = keys.get(key);
                for (WatchEvent<?> event : key.pollEvents()) {
                    if (dir == null || event.kind() == OVERFLOW) {
                        logger.info("Missed events in " + (dir == null ? root : dir));
                        continue;
                    }
                    Path path = dir.resolve((Path) event.context());
                    try {
                        if (event.kind() == ENTRY_CREATE) {
                            // New folders are reported whatever the filter says, so the caller can
                            // register them.
                            if (Files.isDirectory(path) || filter.accept(path.toFile())) {
                                onNew.test(path);
                            }
                        } else if (event.kind() == ENTRY_DELETE && onDelete != null) {
                            onDelete.accept(path);
                        }
                    } catch (RuntimeException e) {
                        logger.log(Level.WARNING, "Failed to handle " + path, e);
                    }
                }
                // Without reset the key gets no more events. It returns false once the folder can
                // no longer be watched; dropping the folder from both sets lets registerDir watch
                // it again.
                if (!key.reset()) {
                    keys.remove(key);
                    if (dir != null) {
                        watched.remove(dir);
                    }
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the thread's owner can see it.
            Thread.currentThread().interrupt();
        } catch (ClosedWatchServiceException e) {
            logger.fine("Watch service closed for " + root);
        } finally {
            try {
                // Once run has ended, registerDir fails with ClosedWatchServiceException and logs
                // a warning.
                watcher.close();
            } catch (IOException e) {
                logger.warning("Cannot close watch service for " + root + ": " + e);
            }
            logger.fine("Monitor stopped for " + root);
        }
    }
}
