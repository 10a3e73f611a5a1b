package com.torneno.ra.emailpoller;

import java.io.Serializable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;

import org.apache.log4j.Logger;

/**
 * Work implementation to check for new messages.
 *
 */
public class NewMsgsWorker implements Work, WorkListener, Serializable {
  private static final long serialVersionUID = -6279898182854930553L;

  private static Logger log = Logger.getLogger(NewMsgsWorker.class);
  private static final String LOG_NAME = "NMW";
  private static final int INITIAL_QUEUE_CAPACITY = 1024;
  private static final long WORK_REJECTED_SLEEP_IN_MS = 5000;
  private static final String THREAD_NAME_BASE = "Appian New Email Messages Worker - ";

  /**
   * The run method continues to run as long as it has not been released. Once released, this flag
   * will indicate that the worker is no longer needed.  NOTE: Any waiting polling interval
   * will still need to completed before released is actually checked.
   */
  private volatile boolean released;

  private WorkManager mgr;

  /**
   * Polling Queue.  Put MailActivations on this queue for polling to occur at the poll interval.
   */
  private final PriorityBlockingQueue<MailActivation> pollQueue;

  // 30 seconds
  private static final long SEVERE_ERROR_DELAY_IN_MS = 30 * 1000;
  private static final AtomicInteger counter = new AtomicInteger();
  /**
   * Each worker takes the next value of the shared counter, so the first worker is 1; the number
   * tells workers apart in log lines and thread names.
   */
  private int count = counter.incrementAndGet();

  public NewMsgsWorker(WorkManager mgr) {
    this.mgr = mgr;
    // The initial capacity is only a starting size. The queue grows without bound, so put never
    // blocks, and take returns the lowest activation by MailActivation's own ordering.
    pollQueue = new PriorityBlockingQueue<MailActivation>(INITIAL_QUEUE_CAPACITY);
  }

  private String logMessage(String msg) {
    return LOG_NAME + " " + count + ":" + msg;
  }

  private String logMessage(String msg, Object data) {
    if (log.isInfoEnabled()) {
      try {
        // A failing toString is swallowed so that logging can never break the caller; null data is
        // logged as "null".
        msg += " " + ((data != null) ? data.toString() : "null");
      } catch (Exception ex) {

      }
      return logMessage(msg);
    } else {
      return msg;
    }
  }

  private void log(String msg) {
    if (log.isDebugEnabled()) {
      log.debug(logMessage(msg));
    }
  }

  private void log(String msg, Object data) {
    if (log.isDebugEnabled()) {
      log.debug(logMessage(msg, data));
    }
  }

  /**
   * Puts this activation on the polling queue.  The activation is later scheduled with the
   * work manager to check for new messages once its next check time is reached.
   *
   * @param activation poll activation
   */
  public void watch(MailActivation activation) throws InterruptedException {
    boolean success = false;
    try {
      long now = System.currentTimeMillis();
      log("Attempt to put MailActivation on queue.", activation);
      // The next check time is set before the put so the activation enters the queue with its
      // final value; the run loop sleeps until that time.
      activation.updateNextNewMsgCheckTime(now);
      pollQueue.put(activation);
      log("Put MailActivation on queue.", activation);
      // success is set only after the put. If either the update or the put throws, the finally
      // logs the failure and the exception still propagates.
      success = true;
    } finally {
      if (!success) {
        log.error(logMessage("Failed to put MailActivation on queue.", activation));
        fail();
      }
    }
  }

  private void fail() {
    log.error("Unexpected failure.");
  }

  public void release() {
    released = true;
    // Wakes a run that waits on an empty queue; this activation is never scheduled.
    pollQueue.put(new MailActivation(null, null, null));
    log("Released.");
  }

  public void run() {
    Thread currentThread = Thread.currentThread();
    String threadName = currentThread.getName();
    try {
      // The thread is renamed only while this loop runs; the finally below restores the
      // container's name.
      currentThread.setName(THREAD_NAME_BASE + count);
      log("Begin run of new messages worker");
      while (!released) {
        try {
          log("Attempt to take MailActivation from queue");

          // Block waiting for the next activation.  After the take, it no longer sits on
          // the queue.
          MailActivation ma = pollQueue.take();
          if (ma != null) {
            long now = System.currentTimeMillis();
            long nextTime = ma.getNextNewMsgCheckTime();
            // An overdue activation gets no sleep. For example, a check time 1000 ms in the past
            // gives max(0, -1000) = 0.
            long sleepMS = Math.max(0, nextTime - now);
            log("Took MailActivation, wait until next polling interval to check for messages ("
                + sleepMS + "ms).", ma);
            // During this sleep the thread handles nothing else. An activation added meanwhile
            // with an earlier time waits until the sleep ends.
            Thread.sleep(sleepMS);
            if (!released) {
              // A deactivated activation is dropped here and never requeued, so it leaves the
              // polling cycle.
              if (!ma.isActivated()) {
                log("Waited until next polling interval to check for messages, but meanwhile"
                    + " mail activation has been deactivated, so ignore this mail activation.");
              } else {
                log("Schedule work on mail activation", ma);
                // This worker is the listener, so workCompleted and workRejected put the
                // activation back on the queue. That is what keeps each activation polling.
                mgr.scheduleWork(ma, Long.MAX_VALUE, null, this);
              }
            } else {
              log("Waited until next polling interval to check for messages, but meanwhile has"
                  + " been released.");
            }
          } else {
            log("Took MailActivation, but was null, so timed out");
            fail();
            return;
          }
        } catch (InterruptedException e) {
          // Interrupts and scheduling failures are logged and the loop continues. After a
          // WorkException the activation is on neither the queue nor the work manager.
          log.warn(logMessage("Interrupted waiting for new msg check."), e);
        } catch (WorkException e) {
          log.warn(logMessage("Failed to schedule new msg check."), e);
        } catch (OutOfMemoryError e) {
          // OutOfMemoryError is Error not Exception.  Since it is not a likely part of polling,
          // we catch it explicitly.  We will try to delay and hope that we free up enough memory
          // to continue.  That way a spike in memory for a particular email won't cause all
          // email polling to stop working.
          try {
            log.error(logMessage("Out of memory.  Attempt to delay for " + SEVERE_ERROR_DELAY_IN_MS
                + "ms, wait for memory to clear."), e);
          } catch (OutOfMemoryError ooe) {
            // Just in case the log itself throws an out of memory error, at least we will
            // continue so we can attempt to clean it up.
          }
          // After collecting, the loop pauses 30 s before taking the next activation.
          System.gc();
          try {
            Thread.sleep(SEVERE_ERROR_DELAY_IN_MS);
          } catch (InterruptedException ie) {
            // We don't care about interrupt here
          }
          log("Out of memory delay finished.");
        } catch (Exception e) {
          // Any other exception is logged and the loop keeps running.
          log.error(e);
        }
      }
      log("End run of new messages worker");
    } finally {
      // We set our name as a label for our thread which is helpful debugging
      // thread issues.  After we set our name we make sure to set ourselves back to the original
      // name
      currentThread.setName(threadName);
    }
  }

  public void workAccepted(WorkEvent e) {
    log("workAccepted", e);
  }

  public void workRejected(WorkEvent e) {
    log("workRejected", e);
    try {
      // The requeue is delayed 5 s, and that delay blocks the thread that delivered the event.
      Thread.sleep(WORK_REJECTED_SLEEP_IN_MS);
    } catch (InterruptedException e1) {
      // We don't care about interrupt here
    }
    watch(e);
  }

  public void workStarted(WorkEvent e) {
    log("workStarted", e);
  }

  public void workCompleted(WorkEvent e) {
    log("workCompleted", e);
    // Requeuing computes a fresh next check time from the current time.
    watch(e);
  }

  private void watch(WorkEvent e) {
    if (e != null) {
      // The cast holds because this listener is passed only with MailActivation work in run.
      MailActivation activation = (MailActivation) e.getWork();
      if (activation != null) {
        try {
          // If interrupted, the activation is logged and not requeued.
          watch(activation);
        } catch (InterruptedException ex) {
          log.warn(logMessage("Failed to reschedule new msg check."), ex);
        }
      } else {
        log.error("Attempt to watch null MailActivation");
        fail();
      }
    } else {
      log.error("Attempt to watch null WorkEvent");
      fail();
    }
  }
}
