/*
 * Keeps a single queue of background actions, each a target paired with a consumer, and runs them
 * one at a time on a worker thread that runInBackground starts. Priority actions are taken before
 * normal ones, and queuing a priority action drops any queued normal action for the same target.
 * When both queues are empty, the worker first tells listeners once that updates are done. It then
 * scans all stores for new files, runs reports, and waits on the instance monitor; the add methods
 * call notify so a new action ends that wait early. init supplies the DataStoreList that this idle
 * step reads.
 */
package spry.filemanager;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.logging.Logger;

class StdfBackgroundProcessor {
    private static Vector<Long> keys = new Vector<Long>();
    /**
     * Created eagerly; the private constructor makes getInstance the only way to reach it.
     */
    private static StdfBackgroundProcessor instance = new StdfBackgroundProcessor();
    private DataStoreList dataStoreList;
    List<BackgroundTaskListener> listeners;
    /**
     * Normal queue, first in first out: the worker always removes index 0.
     */
    List<DataStoreAction<?>> actionList = Collections.synchronizedList(Lists.newArrayList());
    List<DataStoreAction<?>> priorityActionList = Collections.synchronizedList(Lists.newArrayList());

    Logger log = Logger.getLogger("spry.filemanager");
    
    static {
        keys.add(new Long(553614283));
    }
    
    public static StdfBackgroundProcessor getInstance() {
        return instance;
    }
    
    /**
     * While true, each worker pass sleeps 15 seconds and takes no action from either queue.
     */
    private boolean waitForUserAction = false;

    private StdfBackgroundProcessor() {
        listeners = new ArrayList<BackgroundTaskListener>();
    }

   public synchronized <T> void addAction(T f, Consumer<T> c) {
        synchronized(this) {
            DataStoreAction<T> a = new DataStoreAction<T>();
            a.target = f;
            a.action = c;
            actionList.add(a);
            log.info("Added " + f + " to list");
            // Wakes a worker blocked in the idle wait, which uses the same monitor.
            this.notify();
            log.fine("Notified");
        }
    }
   
   public synchronized<T> void addPriorityAction(T f, Consumer<T> c) {
       DataStoreAction<T> ds = new DataStoreAction<T>();
       ds.target = f;
       ds.action = c;
       priorityActionList.add(ds);
       try {
           List<DataStoreAction<?>> newActionList = Lists.newArrayList();
           actionList.forEach(oldAction -> {
               // A queued action matches when its target is the same reference as f, or is an
               // array whose first element equals f. For example, a target new Object[]{file,
               // opts} is dropped when f equals file.
               if (oldAction.target != null &&
                   (oldAction.target == f ||
                     oldAction.target.getClass().isArray() && (((Object[])oldAction.target)[0]).equals(f))) {
                   log.info("Remove from queue " + oldAction.target);
               } else {
                   newActionList.add(oldAction);
               }
           });
           // The queue becomes the filtered copy, with the remaining actions kept in their old
           // order.
           actionList = newActionList;
       } catch (Throwable e) {
           e.printStackTrace();
       }
       this.notify();
       log.fine("Notified in priority");
   }
   

    public void init(DataStoreList ds) {
        this.dataStoreList = ds;
    }
    
    public void setWaitForUserAction(boolean value) {
        this.waitForUserAction = value;
    }

    public void addListener(BackgroundTaskListener l) {
        listeners.add(l);
    }

    public void stop() {
    }
    
    private class ActivationState {
        boolean keepRunning = true;
    }

    public void start() {
    }

    public void runInBackground() {
        Runnable sbpRun = () -> {
            // Records whether any action finished since listeners were last told, so they are
            // notified once per drained batch rather than once per action.
            boolean changesMade = false;
            ReportRunner reportRunner = ReportRunner.getReportRunner();
            ActivationState thisWorkerState = new ActivationState();
            while (thisWorkerState.keepRunning) {
                try {
                    if (waitForUserAction) {
                        log.info("WaitForUserAction");
                        try {
                            Thread.sleep(15000);
                        } catch (InterruptedException e) {
                            continue;
                        }
                        continue;
                    }
                    DataStoreAction nextAction = null;
                    // Takes the next action under the same lock the add methods hold, so an action
                    // cannot be taken while it is being queued.
                    synchronized(StdfBackgroundProcessor.this) {
                        if (priorityActionList.size() > 0) {
                            nextAction = priorityActionList.remove(0);
                        } else if (actionList.size() > 0) {
                            nextAction = actionList.remove(0);
                        }
                    }

                    if (nextAction != null) {
                        try {
                            log.fine( "Starting " + nextAction.target);
                            // A failing action is printed and skipped without setting changesMade,
                            // so a batch of failures alone triggers no listener notification.
                            nextAction.action.accept(nextAction.target);
                            changesMade = true;
                            log.info("Finished " + nextAction.target + 
                                                ", " + (priorityActionList.size() + actionList.size()) + " actions remain in list");
                            continue;
                        } catch (Throwable t) {
                            t.printStackTrace();
                            continue;
                        }
                    } else {
                        try {
                            if (changesMade) {
                                listeners.forEach(l ->  {
                                    log.fine("Notifying for updates");
                                    l.notifyUpdatesAreFinished();
                                });
                                changesMade = false;
                            }
                            if (thisWorkerState.keepRunning) {
                                // Runs only when no action was waiting. Listeners are notified
                                // again only if at least one report was made.
                                dataStoreList.addNewFilesInAllStores();
                                int reportsMade = reportRunner.runReports(dataStoreList.getFileTableModel());
                                listeners.forEach(l -> {
                                    if (reportsMade > 0) {
                                        l.notifyUpdatesAreFinished();
                                    }
                                });
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        synchronized(StdfBackgroundProcessor.this) {
                            // The emptiness check is repeated because an action added during the
                            // idle work should be taken at once instead of after a wait.
                            if (actionList.isEmpty() && priorityActionList.isEmpty()) {
                                try {
                                    if (changesMade) {
                                        // Waits 2 seconds if changesMade is still set and 5
                                        // seconds otherwise; a notify or an interrupt ends the
                                        // wait sooner.
                                        StdfBackgroundProcessor.this.wait(2000);
                                    } else {
                                        StdfBackgroundProcessor.this.wait(5000);
                                    }
                                } catch (InterruptedException ie) {
                                    log.fine("Hit ie");
                                }
                                log.fine("Finished wait loop");
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        // Each call starts another worker with its own ActivationState, and all workers draw from
        // the same queues.
        Thread worker = new Thread(sbpRun);
        worker.start();
    }
}
