package com.torneno.ra.emailpoller;

import com.torneno.common.event.JeeDeploymentVerifier;
import com.torneno.common.logging.ConfigureLog4j;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkManager;
import javax.transaction.xa.XAResource;

import org.apache.log4j.Logger;

/**
 * The ResourceAdapter that receives email and delivers it to MailListener endpoints.
 */
public class EmailPollerRa implements ResourceAdapter {

  private static final long serialVersionUID = 4710990727226860914L;

  private static Logger log = ConfigureLog4j.configureForJeeModule(EmailPollerRa.class);

  private static final String LOG_NAME = "MRA";

  private static final int INITIAL_CAPACITY = 1024;

  /**
   * Identity equality: two adapter instances are never equal.
   */
  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  /**
   * Keyed by the ActivationSpec passed to endpointActivation, so deactivation finds an entry only
   * through the same spec under its equals and hashCode.
   */
  private final ConcurrentHashMap<ActivationSpec, MailActivation> activations = new ConcurrentHashMap<>(INITIAL_CAPACITY);
  private BootstrapContext ctx;
  private NewMsgsWorker newMsgsWorker;

  private static final AtomicInteger counter = new AtomicInteger();
  /**
   * Numbers each adapter instance so its debug lines read as "MRA 1:...", "MRA 2:..." and so on.
   */
  private int count = counter.incrementAndGet();

  private String logMessage(String msg) {
    return LOG_NAME + " " + count + ":" + msg;
  }

  /**
   * Appends the data's text only when debug is on. An exception from toString is swallowed so
   * logging never fails the caller. With debug off, msg comes back without the prefix.
   */
  private String logMessage(String msg, Object data) {
    if (log.isDebugEnabled()) {
      try {
        msg += " " + (data != null ? data.toString() : "null");
      }
      catch (Exception e) {}

      return logMessage(msg);
    }

    return msg;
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

  public WorkManager getWorkManager() {
    return ctx.getWorkManager();
  }

  /**
   * Creates a worker which handles the new mails for each mail activation spec and schedules it.
   */
  public void start(BootstrapContext ctx) throws ResourceAdapterInternalException {
    // A null context or WorkManager only logs and returns. No worker is created and no deployment
    // is reported.
    if (ctx == null) {
      log.error("Could not start, due to null BootstrapContext.");
      return;
    }
    WorkManager mgr = ctx.getWorkManager();
    if (mgr == null) {
      log.error("Could not start, due to null WorkManager of BootstrapContext.");
      return;
    }

    log("Start, creating new messages worker and then scheduling work.");

    // If scheduling fails, the WorkException is rethrown as ResourceAdapterInternalException and
    // the deployment notification below is skipped.
    this.ctx = ctx;
    newMsgsWorker = new NewMsgsWorker(mgr);
    try {
      mgr.scheduleWork(newMsgsWorker);
    } catch (WorkException e) {
      throw new ResourceAdapterInternalException(e);
    }

    JeeDeploymentVerifier.notifyModuleDeployment(
        JeeDeploymentVerifier.JeeModuleType.RA,
        EmailPollerRa.class.getSimpleName());
  }

  /**
   * Releases the worker which handles the new mails for each mail activation spec.
   */
  public void stop() {
    // Reads the worker into a local, then clears the field, so a second stop only logs "Stop.".
    NewMsgsWorker worker = newMsgsWorker;
    if (worker != null) {
      log("Stop, releasing new messages worker");
      worker.release();
      newMsgsWorker = null;
    }
    else {
      log("Stop.");
    }
    // After stop, getWorkManager throws NullPointerException until start runs again.
    ctx = null;
  }

  public void endpointActivation(MessageEndpointFactory endpointFactory, ActivationSpec spec) throws ResourceException {
    log("endpointActivation", spec);

    // A spec of another type is ignored with an error log; no exception reaches the container.
    if (!(spec instanceof MailActivationSpec)) {
      log.error("EmailPollerRar passed ActivationSpec that is not instance of MailActivationSpec; will not be activated");
      return;
    }

    MailActivationSpec mailSpec = (MailActivationSpec)spec;
    String mailServer = mailSpec.getMailServer();
    // A null, empty or whitespace-only value means the listener is not configured. It is skipped
    // without error.
    if (mailServer == null || "".equals(mailServer.trim())) {
      log.info("Email listener not configured (mailServer); will not be activated.");
      return;
    }

    String storeProtocol = mailSpec.getStoreProtocol();
    if (storeProtocol == null || "".equals(storeProtocol.trim())) {
      log.info("Email listener not configured (storeProtocol); will not be activated.");
      return;
    }

    // The activation enters the map only after watch succeeds. On any failure, including unchecked
    // exceptions, the finally deactivates it so it stays released.
    MailActivation activation = new MailActivation(this, endpointFactory, mailSpec);
    boolean success = false;
    try {
      newMsgsWorker.watch(activation);
      activations.put(spec, activation);
      success = true;
    }
    catch (InterruptedException e) {
      throw new ResourceException("Failed to schedule new msg check", e);
    }
    finally {
      if (!success) {
        activation.deactivate();
      }
    }
    // Reported only after the activation was registered.
    JeeDeploymentVerifier.notifyModuleDeployment(
        JeeDeploymentVerifier.JeeModuleType.MDB,
        "MDB for " + EmailPollerRa.class.getSimpleName());
  }

  public void endpointDeactivation(MessageEndpointFactory endpointFactory, ActivationSpec spec) {
    // For a spec that was never registered or was rejected, this is a no-op.
    MailActivation activation = activations.remove(spec);
    log("endpointDeactivation", spec);
    if (activation != null) {
      activation.deactivate();
    }
  }

  /**
   * Always returns an empty array; XA transactions are not supported.
   */
  public XAResource[] getXAResources(ActivationSpec[] specs) throws ResourceException {
    return new XAResource[0];
  }
}
