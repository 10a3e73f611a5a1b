package com.torneno.ra.workpoller;

import com.torneno.kougar.driver.exceptions.SafeRetryException;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.resource.spi.UnavailableException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkCompletedException;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class WorkPoller implements Work {
  private static final String LOG_NAME = WorkPoller.class.getName();
  private static final Logger LOG = Logger.getLogger(LOG_NAME);
  /**
   * Settings are read once at class initialization; later configuration changes do not reach these
   * constants.
   */
  private static final WorkPollerConfiguration CONFIG = ConfigurationFactory
      .getConfiguration(WorkPollerConfiguration.class);
  private static final int MAX_WORK_ITEMS = CONFIG.getMaxWorkItems();
  private static final int MIN_WORK_ITEMS = CONFIG.getMinWorkItems();
  private static final long WORK_START_TIMEOUT = CONFIG.getWorkStartTimeout();
  private static final long AVERAGE_WORK_DELAY = CONFIG.getAverageWorkDelay();
  private static final double WORK_DELAY_HALF_RANGE_RATIO = CONFIG.getWorkDelayHalfRangeRatio();
  private static final long TOO_FEW_THREADS_DELAY = CONFIG.getTooFewThreadsDelay();
  private volatile boolean execute = true;
  private UnattendedRequestPollerRa unattendedRequestPollerRa;
  private WorkManager workManager;
  private WorkServiceInterface.ServerNames serverName;
  private MessageEndpointFactory unattendedRequestListenerFactory;
  private WorkServiceInterface workService;
  private WorkItemListener workItemListener;
  private String accessKey;
  /**
   * Starts at -1 so the first incrementAndGet yields 0. It is shared by all pollers and ad hoc
   * threads.
   */
  private static AtomicInteger counter = new AtomicInteger(-1);
  private static final String THREAD_NAME_BASE = "Appian WorkPoller - ";
  private static final String THREAD_NAME_BASE_AD_HOC = "Appian ad hoc WorkPoller - ";

  /**
   * Leaves accessKey null, and that null is passed unchanged to acceptWorkBulk and acceptWork.
   */
  public WorkPoller(UnattendedRequestPollerRa unattendedRequestPollerRa, WorkManager wm, WorkServiceInterface.ServerNames sn, WorkItemListener wil,
      MessageEndpointFactory unattendedRequestListenerFactory) {
    this.unattendedRequestPollerRa = unattendedRequestPollerRa;
    workManager = wm;
    serverName = sn;
    workService = new WorkServiceImpl();
    workItemListener = wil;
    this.unattendedRequestListenerFactory = unattendedRequestListenerFactory;
  }

  /**
   * Creates a "WorkPoller" whose work manager runs work in newly created ad hoc threads instead of app server managed ones
   */
  public WorkPoller(WorkServiceInterface.ServerNames sn, String accessKey) {
    this.accessKey = accessKey;
    unattendedRequestPollerRa = new UnattendedRequestPollerRa();
    workManager = new WorkManager() {
      class WorkRunnable implements Runnable {
        private Work workItem;
        private WorkListener workListener;
        private long timeout;
        /**
         * Long.MIN_VALUE means never started.
         */
        private long started = Long.MIN_VALUE;
        private long accepted;
        private Semaphore semaphore = new Semaphore(0);

        public WorkRunnable(Work workItem, WorkListener workListener, long startTimeout) {
          this.workItem = workItem;
          this.workListener = workListener;
          accepted = System.currentTimeMillis();
          // A non-positive startTimeout means no deadline; Long.MAX_VALUE keeps the check in run()
          // from ever tripping.
          if (startTimeout > 0) {
            timeout = accepted + startTimeout;
          } else {
            // no timeout
            timeout = Long.MAX_VALUE;
          }
        }

        @Override
        public void run() {
          long current = System.currentTimeMillis();
          // Work whose start deadline has passed is rejected and never run, and started keeps its
          // sentinel. Either way the semaphore ends the wait in joinOnRun.
          if (System.currentTimeMillis() > timeout) {
            if (workListener != null) {
              workListener.workRejected(new WorkEvent(this, WorkEvent.WORK_REJECTED, workItem, null, current - accepted));
            }
            semaphore.release();
          } else {
            if (workListener != null) {
              workListener.workStarted(new WorkEvent(this, WorkEvent.WORK_STARTED, workItem, null, current - accepted));
            }
            started = current;
            semaphore.release();
            WorkCompletedException failure = null;
            if (workItem != null) {
              try {
                workItem.run();
              } catch (RuntimeException | Error e) {
                failure = new WorkCompletedException(e);
              }
            }
            if (workListener != null) {
              // All three events report current - accepted, the wait before starting, not the time
              // spent in run(). If workItem.run() throws, workCompleted carries the exception, as
              // a container's WorkManager reports it.
              workListener.workCompleted(new WorkEvent(this, WorkEvent.WORK_COMPLETED, workItem, failure, current - accepted));
            }
          }
        }

        /**
         * Waits for the Run part of the Thread to execute. This is not for other purposes that multi-threaded task synch in a stable system.
         * 
         * @throws InterruptedException
         */
        public void joinOnRun() throws InterruptedException {
          semaphore.acquire();
        }

        public long getStarted() {
          return started;
        }
      }

      public void doWork(Work work) {
        work.run();
      }

      /**
       * Always immediately starts the Runnable in a synchronous fashion in a newly created Thread.
       */
      public void doWork(Work work, long startTimeout, ExecutionContext execContext, WorkListener workListener) {
        if (workListener != null) {
          workListener.workAccepted(new WorkEvent(this, WorkEvent.WORK_ACCEPTED, work, null));
        }
        WorkRunnable workRunnable = new WorkRunnable(work, workListener, startTimeout);
        Thread thread = new Thread(workRunnable, THREAD_NAME_BASE_AD_HOC + counter.incrementAndGet());
        thread.start();
        // wait for it
        try {
          // The caller blocks until the work finishes. An interrupt ends the wait early, leaving the
          // thread running, and is kept for the caller.
          thread.join();
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
        }
      }

      /**
       * Immediately starts the Runnable in an asynchronous fashion in a newly created Thread.
       */
      public void scheduleWork(Work work) {
        Thread thread = new Thread(work, THREAD_NAME_BASE_AD_HOC + counter.incrementAndGet());
        thread.start();
      }

      /**
       * Immediately starts the Runnable in an asynchronous fashion in a newly created Thread.
       */
      public void scheduleWork(Work work, long startTimeout, ExecutionContext execContext, WorkListener workListener) {
        if (workListener != null) {
          workListener.workAccepted(new WorkEvent(this, WorkEvent.WORK_ACCEPTED, work, null));
        }
        WorkRunnable workRunnable = new WorkRunnable(work, workListener, startTimeout);
        Thread thread = new Thread(workRunnable, THREAD_NAME_BASE_AD_HOC + counter.incrementAndGet());
        thread.start();
      }

      /**
       * Immediately starts the Runnable in an asynchronous fashion in a newly created Thread.
       */
      public long startWork(Work work) {
        Thread thread = new Thread(work, THREAD_NAME_BASE_AD_HOC + counter.incrementAndGet());
        thread.start();
        return -1;
      }

      /**
       * Always immediately starts the Runnable in a synchronous fashion in a newly created Thread.
       */
      public long startWork(Work work, long startTimeout, ExecutionContext execContext, WorkListener workListener) {
        if (workListener != null) {
          workListener.workAccepted(new WorkEvent(this, WorkEvent.WORK_ACCEPTED, work, null));
        }
        WorkRunnable workRunnable = new WorkRunnable(work, workListener, startTimeout);
        Thread thread = new Thread(workRunnable, THREAD_NAME_BASE_AD_HOC + counter.incrementAndGet());
        thread.start();
        // wait for it
        try {
          workRunnable.joinOnRun();
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
        }
        // When no start time was recorded, -1 is returned, the same as startWork(Work).
        long started = workRunnable.getStarted();
        if (started > Long.MIN_VALUE) {
          return System.currentTimeMillis() - started;
        } else {
          return -1;
        }
      }
    };
    this.serverName = sn;
    workService = new WorkServiceImpl();
    workItemListener = unattendedRequestPollerRa.getWorkItemListener();
  }

  /**
   * Gives an ad hoc poller the factory that makes its listener endpoints.
   */
  public void setUnattendedRequestListenerFactory(MessageEndpointFactory unattendedRequestListenerFactory) {
    this.unattendedRequestListenerFactory = unattendedRequestListenerFactory;
  }

  public WorkServiceInterface getWorkServiceInterface() {
    return workService;
  }

  /**
   * The loop and any batch in progress stop at their next check of the flag, and items not yet
   * started are rejected.
   */
  public void release() {
    execute = false;
    if (LOG.isInfoEnabled()) {
      LOG.info(serverName + ": The WorkPoller has been released by the AppServer");
    }
  }

  /**
   * Gives back the thread count for the items from indexWork onward and returns them to the queue.
   * The count drops before the service call, so it is freed even if the reject fails. Failures are
   * only logged.
   */
  private void rejectWorkItems(WorkItem[] workItems, int indexWork) {
    try {
      WorkItem[] sub = (WorkItem[]) ArrayUtils.subarray(workItems, indexWork, workItems.length);
      if (sub.length > 0) {
        workItemListener.decrementWorkItemsThreadsCount(sub.length);
        LOG.warn(serverName + ": Rejecting " + sub.length + " work items");
        workService.rejectWorkBulk(serverName, sub);
      }
    } catch (Exception e) {
      LOG.error(serverName + ": Couldn't Reject WorkItems after the maximum Loop Time has been reached.", e);
    }
  }

  @Override
  public void run() {
    Thread currentThread = Thread.currentThread();
    String threadName = currentThread.getName();
    int threadsDelayCounter = 0;
    boolean terminatedOnRequest = false;

    try {
      // The name holds for the whole loop; the finally block restores the original name even when
      // an exception escapes.
      currentThread.setName(THREAD_NAME_BASE + counter.incrementAndGet() + " [" + serverName + "] (originally: " + threadName + ")");

      while (execute) {
        int totalThreadsAvailable = workItemListener.getCurrentAvailableWorkThreads();

        if (LOG.isTraceEnabled()) {
          LOG.trace(serverName + ": " + totalThreadsAvailable + " total work item threads available");
        }

        // Never asks for more than MAX_WORK_ITEMS or more than the free threads. Example: 30 max
        // threads gives MAX_WORK_ITEMS 9, so with 5 free threads 5 items are requested.
        int numWorkItemsToRequest = Math.min(MAX_WORK_ITEMS, totalThreadsAvailable);

        // With fewer free threads than MIN_WORK_ITEMS, the loop sleeps 25 ms and retries without
        // accepting anything. At 25 ms per try, the error below appears at most about every 250
        // seconds.
        if (MIN_WORK_ITEMS > numWorkItemsToRequest) {
          //Note: We don't want to spam the log if the threadsDelayCounter is less than a value
          //      such as 10,000, so we use the modulo condition to throttle the log to output
          //      an error every 10,000 instances.
          threadsDelayCounter++;
          if (threadsDelayCounter % 10000 == 0) {
            LOG.error("Could not obtain " + MIN_WORK_ITEMS + " thread(s) after " + threadsDelayCounter + " attempts in work poller");
          }
          sleep(TOO_FEW_THREADS_DELAY);
          continue;
        }

        // Reset so the log throttle counts only consecutive starved attempts.
        threadsDelayCounter = 0;
        boolean delay = false;

        try {
          // release() may have been called since the loop check; in that case nothing is accepted.
          if (execute) {
            WorkItem[] workItems = acceptWorkBulk(numWorkItemsToRequest);
            delay = execute(workItems, numWorkItemsToRequest, totalThreadsAvailable);
          }
        } catch (SafeRetryException sre) {
          if (LOG.isInfoEnabled()) {
            LOG.info(serverName + ": SafeRetryException while trying to accept Work in Bulk: " + sre.getMessage());
          }
        } catch (Exception e) {
          LOG.error(serverName + ": Error while trying to accept Work in Bulk: " + e.getMessage(), e);
        }

        if (delay) {
          // Jittered pause centred on AVERAGE_WORK_DELAY. With 500 ms and a half-range ratio of
          // 0.3, it is uniform between 350 and 650 ms.
          long ms = (long) (AVERAGE_WORK_DELAY + 2.0 * WORK_DELAY_HALF_RANGE_RATIO * AVERAGE_WORK_DELAY * (Math.random() - 0.5));
          sleep(ms);
        }
      }

      // Normal termination
      terminatedOnRequest = true;
    } finally {
      if (LOG.isInfoEnabled()) {
        // "exception" means the loop exited through an unchecked exception or error, because
        // terminatedOnRequest is set only after a normal exit.
        LOG.info(serverName + ": Exiting Long Life Loop (" + (terminatedOnRequest ? "on request" : "exception") + ").");
      }
      currentThread.setName(threadName);
    }
  }

  public WorkItem[] acceptWorkBulk(int numberWorkItems) throws Exception {
    return workService.acceptWorkBulk(serverName, numberWorkItems, accessKey);
  }

  public InitWork acceptWorkBulkInit(int numberWorkItems) throws Exception {
    return workService.acceptWorkBulkInit(serverName, numberWorkItems);
  }

  public WorkItem acceptWork() throws Exception {
    return workService.acceptWork(serverName, accessKey);
  }

  /**
   * Executes all the work items. Return whether we had some kind of slow down. true says that a slow down occurred.
   * 
   * @param workItems
   * @return
   */
  public boolean execute(WorkItem[] workItems) {
    // Requested and available both equal the array length, so a short batch is never reported;
    // true comes only from starting that stopped early.
    return execute(workItems, workItems.length, workItems.length);
  }

  /**
   * From the increment on, each item is either passed to startWork or handed to rejectWorkItems,
   * which keeps the thread count balanced. Returns true when starting stopped early or the service
   * returned fewer items than requested.
   */
  public boolean execute(WorkItem[] workItems, int numWorkItemsRequested, int numAvailableWorkThreads) {
    long currentLoopTime = System.currentTimeMillis();
    long currentTime = currentLoopTime;
    boolean startingWorkTimedOut = false;
    int indexWork = 0;

    /* Increment work threads initially when this part is safe
     * to run and ensure that the availableWorkItems has not exceeded limits.
     * From this point forward, this thread is responsible for work item accounting */
    workItemListener.incrementWorkItemsThreadsCount(workItems.length);

    long acceptCallElapsedTime = System.currentTimeMillis() - currentTime;
    boolean lessWorkAcceptedThanRequested = (workItems.length < numWorkItemsRequested);

    if (LOG.isDebugEnabled()) {
      LOG.debug(serverName + ": " + numAvailableWorkThreads + " total work item threads available, " + numWorkItemsRequested + " items requested, " + workItems.length + " items received, " + acceptCallElapsedTime + " ms elapsed time");
    }

    try {
      if (0 < workItems.length) {
        if (execute) { //Ensure we handle the "termination during acceptWorkBulk" boundary condition
          long maxLoopTime = currentLoopTime + WORK_START_TIMEOUT;
          boolean isMdbAvailable = true;

          // Starts items one at a time until release(), until WORK_START_TIMEOUT (10000 ms) has
          // passed since the loop began, or until the array runs out. The deadline is checked
          // before each start, so a single startWork call can run past it.
          for (; ((execute) && (currentTime < maxLoopTime) && (indexWork < workItems.length)); currentTime = System.currentTimeMillis(), indexWork++) {
            WorkItem workItem = workItems[indexWork];

            try {
              MessageEndpoint unattendedRequestListener = unattendedRequestListenerFactory.createEndpoint(null);
              /* work item needs a reference to unattendedRequestListener
               * for get payload */
              workItem.setUnattendedRequestListener(unattendedRequestListener);
            } catch (UnavailableException ue) {
              /*
               * The app server could not provide a message endpoint,
               * so we will reject the remaining work items.
               */
              if (LOG.isTraceEnabled()) {
                LOG.trace("App server failed to create a message endpoint for work " + workItem, ue);
              }

              isMdbAvailable = false;
              // Breaking skips indexWork++, so this item is included in the rejected remainder.
              break;
            }

            if (LOG.isTraceEnabled()) {
              LOG.trace(serverName + ": Starting work on " + workItem);
            }

            workManager.startWork(workItem, WORK_START_TIMEOUT, null, workItemListener);
          }

          // If the last start returns after the deadline, indexWork equals the array length.
          // Nothing is rejected, but the batch still counts as slowed down.
          if ((execute) && (isMdbAvailable) && (currentTime < maxLoopTime)) {
            if (LOG.isTraceEnabled()) {
              LOG.trace(serverName + ": Current Batch of Work has been started");
            }
          } else {
            startingWorkTimedOut = true;
            rejectWorkItems(workItems, indexWork);
          }
        } else {
          rejectWorkItems(workItems, indexWork);
        }
      }
    } catch (Exception e) {
      LOG.error(serverName + ": Unhandled Exception in WorkPoller Long Life Loop:" + e.getMessage(), e);
      // indexWork was not advanced for the failing item, so it is rejected along with the rest.
      rejectWorkItems(workItems, indexWork);
    }
    return startingWorkTimedOut || lessWorkAcceptedThanRequested;
  }

  public UnattendedRequestPollerRa getUnattendedRequestPollerRar() {
    return unattendedRequestPollerRa;
  }

  public WorkServiceInterface.ServerNames getServer() {
    return serverName;
  }

  /**
   * An interrupt is swallowed and clears the thread's interrupt status; only release() stops the
   * poll loop.
   */
  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException ie) {
      // not sure what to do but try to continue anyway
    }
  }

  /**
   * Registers the accessKey for this given worker callpoint.
   * 
   * @param accessKey
   * @throws Exception
   */
  public void registerAccessKey(String accessKey) throws Exception {
    workService.registerAccessKey(serverName, accessKey);
  }

  /**
   * Deregisters the accessKey for this given worker callpoint.
   * 
   * @param accessKey
   * @throws Exception
   */
  public void deregisterAccessKey(String accessKey) throws Exception {
    workService.deregisterAccessKey(serverName, accessKey);
  }
}
