package com.torneno.ra.emailpoller;

import com.torneno.suiteapi.common.exceptions.Retryable;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.Work;

import org.apache.log4j.Logger;

/**
 * An Activation for a Message Driven Bean (MDB) using a listener class that implements the MailListener
 * interface.  Each run polls the configured mailbox and delivers new messages to the listener.
 */
public class MailActivation implements Comparable<MailActivation>, Work {

  private static final Logger log = Logger.getLogger(MailActivation.class);

  private static final String LOG_NAME = "MA";

  private static final String THREAD_NAME_BASE = "Appian MailActivation - ";

  private Method onMessage;

  /**
   * Looks up MailListener.onMessage(Message) reflectively for beforeDelivery. Any failure yields
   * null instead of an exception.
   */
  private static Method getOnMessage() {
    try {
      return MailListener.class.getMethod("onMessage", Message.class);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Volatile because release or deactivate may run on another thread while run loops. It is
   * checked before each message.
   */
  private volatile boolean released = false;

  private long nextNewMsgCheckTime;

  protected EmailPollerRa ra;
  protected MailActivationSpec spec;
  protected MessageEndpointFactory endpointFactory;
  /**
   * Makes a folder or protocol error log only once, until an open succeeds again.
   */
  private boolean mailActive = true;

  private static final AtomicInteger counter = new AtomicInteger();
  private int count = counter.incrementAndGet();

  private volatile boolean activated = true;

  /**
   * Up to 16 close attempts 200 ms apart, so about 3.2 s of waiting before giving up.
   */
  private static final int CLOSE_RETRIES = 16;

  private static final int CLOSE_RETRY_MS = 200;

  public MailActivation(EmailPollerRa ra, MessageEndpointFactory endpointFactory, MailActivationSpec spec) {
    this.ra = ra;
    this.endpointFactory = endpointFactory;
    this.spec = spec;
  }

  @Override
  public String toString() {
    return logMessage("nextNewMsgCheckTime " + new Timestamp(nextNewMsgCheckTime));
  }

  private String logMessage(String msg) {
    if (mailActive) {
      return LOG_NAME + " " + count + ": (" + (spec != null ? spec.toSummary() : "") + "):" + msg;
    }

    return LOG_NAME + " " + count + ": (inactive) (" + (spec != null ? spec.toSummary() : "") + "):" + msg;
  }

  private String logMessage(String msg, Object data) {
    if (log.isDebugEnabled()) {
      try {
        msg += " " + (data != null ? data.toString() : "null");
      } catch (Exception e) {
      }

      return logMessage(msg);
    }

    return msg;
  }

  private void log(String msg) {
    if (log.isDebugEnabled()) {
      log.debug(logMessage(msg));
    }
  }

  public long getNextNewMsgCheckTime() {
    return nextNewMsgCheckTime;
  }

  /**
   * For example, now 1000 with a 60000 ms interval gives 61000.
   */
  public void updateNextNewMsgCheckTime(long now) {
    nextNewMsgCheckTime = now + spec.getPollingInterval();
  }

  @Override
  public int compareTo(MailActivation ma) {
    // Orders by next check time ascending, so the earliest due activation sorts first.
    return Long.compare(nextNewMsgCheckTime, ma.getNextNewMsgCheckTime());
  }

  public boolean isReleased() {
    return released;
  }

  public void release() {
    released = true;
    log("released");
  }

  @Override
  public void run() {
    Thread currentThread = Thread.currentThread();
    String threadName = currentThread.getName();

    try {
      // The thread is renamed for this run and restored in the outer finally.
      currentThread.setName(THREAD_NAME_BASE + count);

      onMessage = getOnMessage();

      // Each run starts unreleased unless deactivated, so a release only stops the run already in
      // progress.
      released = !activated;

      log("Begin new messages check.");

      MailFolder mailFolder = MailFolder.getInstance(spec);
      if (mailFolder == null) {
        if (mailActive) {
          log.error("Invalid store protocol.");
          mailActive = false;
        }
        return;
      }

      try {
        mailFolder.open();
      } catch (Exception e) {
        if (mailActive) {
          log.error(logMessage("An error occurred while attempting to open the mailbox to poll; no mail will be fetched.  ", spec), e);
          mailActive = false;
        }
        return;
      }

      int success = 0;
      int fail = 0;
      try {
        // Open succeeded, so the next open failure is logged again.
        mailActive = true;
        while (!released && mailFolder.hasNext()) {
          Message msg = mailFolder.next();
          if (msg != null) {
            try {
              deliverMsg(msg);
              success++;
              log("Delivered: mark message seen");
              try {
                mailFolder.markMessageSeen(msg);
              } catch (MessagingException e) {
                log.error(logMessage("Delivered message, but could not mark as seen, so message could be refetched/duplicated."), e);
              }
            } catch (Throwable t) {
              fail++;
              // Only Retryable failures and OutOfMemoryError with isUnseen are marked unseen for a
              // retry. Other failures are only logged, and the message is not marked seen here.
              if (spec.isUnseen() && (t instanceof Retryable || t instanceof OutOfMemoryError)) {
                // leave the message on the server for a later retry; if it can't be marked unseen,
                // only log the failure
                try {
                  mailFolder.markMessageUnseen(msg);
                  log.error(logMessage("Could not deliver message, will not be marked seen and left on mail server."), t);
                } catch (MessagingException e) {
                  log.error(logMessage("Could not deliver message, could not mark as unseen."));
                }
              } else {
                log.error(logMessage("Could not deliver message."), t);
              }
            }
          }
        }
      }
      finally {
        // A return from this finally block discards any exception thrown by the delivery loop
        // above.
        int retry = 1;
        while (retry <= CLOSE_RETRIES) {
          try {
            mailFolder.close(true);

            log("End new messages check");
            return;
          } catch (MessagingException e) {
            log.warn(logMessage("Delivered " + success + " successful messages, " + fail + " failed messages, but could not close mail folder: retry " + retry + " of " + CLOSE_RETRIES), e);

            try {
              Thread.sleep(CLOSE_RETRY_MS);
            } catch (InterruptedException e1) {
              Thread.currentThread().interrupt();
              break;
            }

            retry++;
          }
        }

        log.error(logMessage("Delivered " + success + " successful messages, " + fail + " failed messages, but could not close mail folder, so messages could be refetched/duplicated"));
      }
    }
    finally {
      currentThread.setName(threadName);
    }
  }

  /**
   * A new endpoint is created for each message. A null endpoint or a non-MailListener endpoint,
   * which is released, throws and counts as a failure.
   */
  private void deliverMsg(Message msg) throws Exception {
    MessageEndpoint endpoint = endpointFactory.createEndpoint(null);
    if (endpoint == null) {
      throw new RuntimeException("Could not create mail listener endpoint");
    }
    else if (!(endpoint instanceof MailListener)) {
      log.error(logMessage("MessageEndpoint not instance of MailListener, cannot deliver email."));
      endpoint.release();
      throw new RuntimeException("MessageEndpoint not instance of MailListener");
    }

    try {
      // afterDelivery runs even if onMessage throws, and the endpoint is always released.
      endpoint.beforeDelivery(onMessage);
      try {
        MailListener listener = (MailListener)endpoint;
        listener.onMessage(msg);
      }
      finally {
        endpoint.afterDelivery();
      }
    }
    finally {
      endpoint.release();
    }
  }

  public boolean isActivated() {
    return activated;
  }

  /**
   * Idempotent. It also sets released, so a running poll stops before the next message.
   */
  public void deactivate() {
    if (activated) {
      activated = false;
      released = true;
      log("deactivated");
    }
  }
}
