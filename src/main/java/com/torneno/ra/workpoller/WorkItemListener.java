package com.torneno.ra.workpoller;

import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.resource.spi.work.WorkAdapter;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;

import org.apache.log4j.Logger;

/**
 * Counts running work items under a lock, measures start delay after acceptance, and reports each
 * finished item to the work service as completed or cancelled.
 */
public class WorkItemListener extends WorkAdapter implements Serializable {
  private static final long serialVersionUID = -5313090399175091578L;

  private static final Logger LOG = Logger.getLogger(WorkItemListener.class);

  /**
   * Read once at class load; if the configuration can't be read, the default of 30 is used.
   */
  private static final int MAX_WORK_THREADS = getConfiguredMaxWorkThreads();
  private static final int AWAIT_TIMEOUT = 30 * 1000; // 30 seconds.
  /**
   * Start delays above this many milliseconds are logged at warn.
   */
  private static final int TIME_TOLERANCE = 100;

  /**
   * Changed only under lock; volatile as well.
   */
  private volatile int numWork = 0;
  private final Lock lock = new ReentrantLock();
  private final Condition noWorkItems = lock.newCondition();

  private WorkServiceInterface workService;

  /**
   * Retrieves the configured max work threads to be used.
   * 
   * @return configured max work threads.
   */
  private static int getConfiguredMaxWorkThreads() {

    final int defaultMaxWorkThreads = 30;

    try {
      return ConfigurationFactory.getConfiguration(WorkPollerConfiguration.class).getMaxWorkThreads();

    } catch (Exception wpce) {

      LOG.warn(
          "Could not retrieve work poller configuration. "
              + "If this application is being deployed in Websphere, "
              + "the configuration may not be found during the deployment phase due to the fact that this application server "
              + "does not honor the section 8.2.1.1 of the JEE 5 specification. "
              + "The class loader that Websphere uses to introspect resource adapters during deployment does not expose "
              + "the classpath entries defined in this resource adapter's MANIFEST file.", wpce);

      return defaultMaxWorkThreads;
    }
  }

  WorkServiceInterface getWorkService() {
    // Without an injected service, every call creates a new WorkServiceImpl.
    return (this.workService == null) ? new WorkServiceImpl() : this.workService;
  }

  void setWorkService(WorkServiceInterface workService) {
    this.workService = workService;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.resource.spi.work.WorkAdapter#workAccepted(javax.resource.spi.work.WorkEvent)
   */
  @Override
  public void workAccepted(final WorkEvent e) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Work Item has been ACCEPTED by the WorkManager - " + e.getWork().toString());
    }
    final WorkItem wi = (WorkItem) e.getWork();
    // Stamped here so workStarted can measure the delay. An item started without this event keeps
    // 0, giving a delay equal to the current time.
    wi.setAcceptedTime(System.currentTimeMillis());
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.resource.spi.work.WorkAdapter#workCompleted(javax.resource.spi.work.WorkEvent)
   */
  @Override
  public void workCompleted(final WorkEvent e) {

    try {

      final WorkException we = e.getException();
      final WorkItem wi = (WorkItem) e.getWork();
      final WorkServiceInterface wks = getWorkService();

      // A null exception means run finished normally, so the item is completed; an exception
      // thrown from run arrives here and leads to cancellation.
      if (we == null) {
        try {

          if (LOG.isInfoEnabled()) {
            LOG.info("Work Item has been COMPLETED by the WorkManager - " + wi);
          }

          wks.completeWork(wi);
        } catch (InvalidWorkItemException iwie) {

          if (LOG.isDebugEnabled()) {
            LOG.debug("Completed work item was already invalid when sent to the requesting server: "
                + wi, iwie);
          }
        } catch (Exception ex) {

          LOG.error("Error while trying to connect to send call 'completeWork'. "
              + "WorkItem is going to Timeout in the requesting server: " + wi, ex);
        }
      } else {
        LOG.error("The following exception occurred while attempting to complete work item [" + wi
            + "] - Exception: ", we);
        try {

          if (LOG.isInfoEnabled()) {
            LOG.info("Work Item has been CANCELLED by the WorkManager - " + wi);
          }

          wks.cancelWork(wi);
        } catch (Exception ex) {

          LOG.error("Error while trying to connect to send call 'cancelWork'. "
              + "WorkItem is going to Timeout in the requesting server: " + wi, ex);
        }
      }
    } finally {

      // The count drops in finally, so a failure while reporting cannot leave deactivation waiting
      // on a finished item.
      this.decrementWorkItemsThreadsCount();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.resource.spi.work.WorkAdapter#workRejected(javax.resource.spi.work.WorkEvent)
   */
  @Override
  public void workRejected(final WorkEvent e) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Work Item has been REJECTED by the WorkManager - " + e.getWork());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.resource.spi.work.WorkAdapter#workStarted(javax.resource.spi.work.WorkEvent)
   */
  @Override
  public void workStarted(final WorkEvent e) {
    final WorkItem wi = (WorkItem) e.getWork();
    // Accepted at 1000 and started at 1250 gives 250, above the 100 ms tolerance, so it warns.
    final long timeSinceAcceptance = System.currentTimeMillis() - wi.retrieveAcceptedTime();
    if (timeSinceAcceptance > TIME_TOLERANCE) {
      LOG.warn("Work Item has been STARTED by the WorkManager after " + timeSinceAcceptance
          + " milliseconds - " + e.getWork());
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Work Item has been STARTED by the WorkManager after " + timeSinceAcceptance
            + " milliseconds - " + e.getWork());
      }
    }
  }

  /**
   * Returns the number of work items currently being executed.
   */
  public int getCurrentWorkItemsCount() {
    this.lock.lock();
    try {
      return this.numWork;
    } finally {
      this.lock.unlock();
    }
  }

  /**
   * Returns the number of available worker threads. Ensure you don't get negative values.
   */
  public int getCurrentAvailableWorkThreads() {
    this.lock.lock();
    try {
      // Clamped at zero: a maximum of 30 with 32 running gives 0, not -2.
      return Math.max(0, MAX_WORK_THREADS - this.numWork);
    } finally {
      this.lock.unlock();
    }
  }

  /**
   * Waits for all executing work to be completed, returning once no work items are left or a
   * single wait of {@code timeout} milliseconds elapses without a signal.
   * 
   * @param timeout amount of time in milli-seconds to wait for each signal. The AWAIT_TIMEOUT
   *        constant member variable is recommended to be used for this parameter.
   * @return true if the wait was interrupted, false otherwise.
   */
  boolean awaitForWorkToCompleteInner(int timeout) {
    // await returns false on timeout, so the loop ends when the count reaches 0 or one wait
    // elapses without a signal.
    boolean waitTimeout = true;
    this.lock.lock();
    try {
      while (waitTimeout && 0 < this.numWork) {
        waitTimeout = this.noWorkItems.await(timeout, TimeUnit.MILLISECONDS);
      }
      // Completion and timeout both return false; only an interrupt returns true.
      return false;
    } catch (InterruptedException ie) {
      return true;
    } finally {
      this.lock.unlock();
    }
  }

  /**
   * Basic wrapper method to call awaitForWorkToCompleteInner up until it returns false (all work
   * items threads have finished or the wait timed out).
   */
  public void awaitForWorkToComplete() {
    boolean wait = true;
    while (wait) {
      // Only an interrupt repeats the wait, so interrupts do not cut deactivation short.
      wait = this.awaitForWorkToCompleteInner(AWAIT_TIMEOUT);
    }
  }

  /**
   * Increments the thread count of work items.
   */
  public void incrementWorkItemsThreadsCount() {
    this.lock.lock();
    try {
      this.numWork++;
    } finally {
      this.lock.unlock();
    }
  }

  /**
   * Increments the thread count of work items.
   */
  public void incrementWorkItemsThreadsCount(int n) {
    this.lock.lock();
    try {
      this.numWork += n;
    } finally {
      this.lock.unlock();
    }
  }

  /**
   * Decrements the thread count of work items and signals the blocking thread when no work items
   * are left to be processed.
   */
  public void decrementWorkItemsThreadsCount() {
    decrementWorkItemsThreadsCount(1);
  }

  public void decrementWorkItemsThreadsCount(int n) {
    this.lock.lock();
    try {
      // Work item count must not go below 0
      this.numWork = Math.max(this.numWork - n, 0);
      if (this.numWork == 0) {
        // Wakes every thread blocked in awaitForWorkToCompleteInner.
        this.noWorkItems.signalAll();
      }
    } finally {
      this.lock.unlock();
    }
  }
}
