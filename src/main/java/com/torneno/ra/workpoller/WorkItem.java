package com.torneno.ra.workpoller;

import com.torneno.process.engine.ContinuationResponse;
import com.torneno.process.engine.UnattendedRequest;
import com.torneno.ra.workpoller.WorkServiceInterface.ServerNames;

import java.util.concurrent.atomic.AtomicInteger;

import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.work.Work;

import org.apache.log4j.Logger;

/**
 * One request run on a container thread. It delivers the request to the endpoint and keeps the
 * response, which the listener then reports as complete or cancelled.
 */
public class WorkItem implements Work {
  private static final String LOG_NAME = WorkItem.class.getName();
  private static final Logger LOG = Logger.getLogger(LOG_NAME);
  private static final String THREAD_NAME_BASE = "Appian Work Item - ";

  /**
   * Starting at -1 makes the first thread name end in 0. The counter is shared by all work items.
   */
  private static AtomicInteger counter = new AtomicInteger(-1);

  private Long workId;
  private Long tokenId;
  private ServerNames serverName;
  private UnattendedRequest request;
  private ContinuationResponse response;
  private long acceptedTime;

  /**
   * Unattended request listener to be called.
   */
  private MessageEndpoint unattendedRequestListener;

  /**
   * Default constructor.
   */
  public WorkItem() {}

  /**
   * Constructor.
   *
   * @param sn Server name to be associated with the work item object.
   */
  public WorkItem(final ServerNames sn) {
    this.serverName = sn;
  }

  /**
   * Execute a {@link WorkItem}.
   */
  public void run() {
    final Thread currentThread = Thread.currentThread();
    final String threadName = currentThread.getName();

    try {

      if (this.serverName != null) {
        currentThread.setName(THREAD_NAME_BASE + counter.incrementAndGet() + " - "
            + this.serverName);
      } else {
        currentThread.setName(THREAD_NAME_BASE + counter.incrementAndGet());
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("Executing workItem - " + this.toString());
      }

      try {
        // Deliver the request to the listener and keep its response
        this.response = ((UnattendedRequestListener) this.unattendedRequestListener)
            .onMessage(this.request);
      } finally {
        // Ask the container to release the unattended request listener
        unattendedRequestListener.release();
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("Finish executing workItem - " + this.toString());
      }

    } finally {
      // We set our name as a label for our thread which is helpful debugging
      // thread issues.  After we set our name we make sure to set ourselves back to the original
      // name
      currentThread.setName(threadName);
    }
  }

  /**
   * @return Work Item Id
   */
  public Long getWorkId() {
    return workId;
  }

  /**
   * @param workId Work Item Id to set
   */
  public void setWorkId(final Long workId) {
    this.workId = workId;
  }

  public Long getTokenId() {
    return tokenId;
  }

  public void setTokenId(final Long tokenId) {
    this.tokenId = tokenId;
  }

  public ServerNames retrieveServerName() {
    return this.serverName;
  }

  public void setServerName(final ServerNames sn) {
    this.serverName = sn;
  }

  public UnattendedRequest getRequest() {
    return this.request;
  }

  public void setRequest(final UnattendedRequest r) {
    this.request = r;
  }

  public ContinuationResponse getResponse() {
    return response;
  }

  public void setResponse(final ContinuationResponse cr) {
    this.response = cr;
  }

  /**
   * @return Time WorkItem was accepted.
   */
  public long retrieveAcceptedTime() {
    return acceptedTime;
  }

  public void setAcceptedTime(long acceptedTime) {
    this.acceptedTime = acceptedTime;
  }

  void setUnattendedRequestListener(final MessageEndpoint ure) {
    this.unattendedRequestListener = ure;
  }

  @Override
  public void release() {}

  @Override
  public String toString() {
    return "(WorkId: " + workId + ", WorkType: " + request + ", Response: " + response
        + ", ServerName: " + serverName + ")";
  }
}
