package com.torneno.ra.workpoller;

import com.torneno.common.event.JeeDeploymentVerifier;
import com.torneno.common.logging.ConfigureLog4j;
import com.torneno.ra.workpoller.WorkServiceInterface.ServerNames;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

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
 * Runs one WorkPoller per registered server. All pollers share one WorkItemListener, which counts
 * running work items so deactivation can wait for them.
 */
public class UnattendedRequestPollerRa implements ResourceAdapter {
  private static final long serialVersionUID = 7082216220040137049L;

  private static final Logger LOG =
      ConfigureLog4j.configureForJeeModule(UnattendedRequestPollerRa.class);

  /**
   * Wait between attempts when scheduling a poller fails.
   */
  private static final int RETRY_PERIOD = 1000; // one second in milliseconds.

  /**
   * The container's {@link WorkManager}.
   */
  private WorkManager wm;

  private WorkServiceInterface wks;
  private WorkServiceInterface.ServerNames[] servers;

  private MessageEndpointFactory unattendedRequestListenerFactory;
  private final ConcurrentMap<WorkServiceInterface.ServerNames, WorkPoller> workPollers;
  private final WorkItemListener wil = new WorkItemListener();
  private final WorkPollerListener wpl = new WorkPollerListener();

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return super.hashCode();
  }

  public UnattendedRequestPollerRa() {
    workPollers = new ConcurrentHashMap<ServerNames, WorkPoller>();
  }

  /**
   * The container's {@link WorkManager}, set when this resource adapter is started.
   */
  private static WorkManager containerWorkManager = null;

  /**
   * @return the container {@link WorkManager} for this resource adapter.
   */
  public static WorkManager getContainerWorkManager() {
    return containerWorkManager;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.resource.spi.ResourceAdapter#start(javax.resource.spi.BootstrapContext)
   */
  @Override
  public void start(final BootstrapContext bc) throws ResourceAdapterInternalException {

    if (LOG.isDebugEnabled()) {
      LOG.debug("Starting Polling Adapter...");
    }

    this.wm = bc.getWorkManager();
    // A static copy lets code without a reference to this adapter reach the container's
    // WorkManager. The most recent start overwrites it.
    containerWorkManager = this.wm;

    this.wks = new WorkServiceImpl();

    JeeDeploymentVerifier.notifyModuleDeployment(JeeDeploymentVerifier.JeeModuleType.RA,
        UnattendedRequestPollerRa.class.getSimpleName());
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.resource.spi.ResourceAdapter#endpointActivation(javax.resource.spi.endpoint.
   * MessageEndpointFactory, javax.resource.spi.ActivationSpec)
   */
  @Override
  public void endpointActivation(MessageEndpointFactory unattendedRequestListenerFactory,
      ActivationSpec config) throws ResourceException {

    // A non-null servers array marks an activation that is still active. Later endpoint factories
    // are ignored and never receive requests.
    if (this.servers != null) {
      LOG.error("Only one MDB is expected to listen for messages from this resource adapter");
      return;
    }

    this.unattendedRequestListenerFactory = unattendedRequestListenerFactory;
    // The servers are fixed at activation; one poller is scheduled per entry, and deactivation
    // releases exactly these.
    this.servers = wks.getRegisteredPollingServers();

    if (LOG.isDebugEnabled()) {
      for (ServerNames sn : this.servers) {
        LOG.debug("Initializing Timers for server: " + sn.name());
      }
    }

    for (ServerNames sn : this.servers) {
      scheduleWorkPoller(sn);
    }

    JeeDeploymentVerifier.notifyModuleDeployment(JeeDeploymentVerifier.JeeModuleType.MDB,
        "MDB for " + UnattendedRequestPollerRa.class.getSimpleName());
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.resource.spi.ResourceAdapter#endpointDeactivation(javax.resource.spi.endpoint.
   * MessageEndpointFactory, javax.resource.spi.ActivationSpec)
   */
  @Override
  public void endpointDeactivation(MessageEndpointFactory endpointFactory,
      ActivationSpec activationSpec) {

    // Only the activated endpoint factory releases the pollers; an ignored one has none. Pollers
    // are released first so no new items start, then deactivation waits until no items run or a
    // 30 s wait passes without a signal. The servers are cleared for a later activation.
    if (endpointFactory != this.unattendedRequestListenerFactory) {
      return;
    }
    for (ServerNames sn : this.servers) {
      workPollers.get(sn).release();
    }
    this.servers = null;

    wil.awaitForWorkToComplete();
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.resource.spi.ResourceAdapter#stop()
   */
  @Override
  public void stop() {
    // Pollers are not released here; endpointDeactivation does that.
    this.wm = null;
    this.wks = null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.resource.spi.ResourceAdapter#getXAResources(javax.resource.spi.ActivationSpec[])
   */
  @Override
  public XAResource[] getXAResources(ActivationSpec[] specs) throws ResourceException {
    return null;
  }

  /**
   * Schedule a {@link WorkPoller} to the container's {@link WorkManager}. This method will loop,
   * retrying every {@link #RETRY_PERIOD} milliseconds, until it is able to schedule the work poller
   * or the thread is interrupted. Any work poller previously registered for the same server is
   * released.
   * 
   * @param sn Server for which the work poller will need to fetch {@link WorkItem} objects.
   * @return the scheduled {@link WorkPoller} object, or null when interrupted first.
   */
  public WorkPoller scheduleWorkPoller(final ServerNames sn) {
    // Only a successful schedule or an interrupt during the retry sleep ends this loop; the
    // interrupt is kept for the caller.
    while (true) {
      try {
        if (LOG.isDebugEnabled()) {
          LOG.debug("A WorkPoller has been schedule for server:" + sn);
        }
        WorkPoller wp = new WorkPoller(this, this.wm, sn, wil, unattendedRequestListenerFactory);
        // The poller is scheduled before it is recorded, so a failed attempt leaves any previous
        // poller in the map and running.
        this.wm.scheduleWork(wp, WorkManager.INDEFINITE, null, wpl);
        final WorkPoller previous = workPollers.put(sn, wp);
        if (previous != null) {
          // The old poller is released only after its replacement is scheduled, so the server
          // always has a poller.
          previous.release();
        }
        return wp;
      } catch (WorkException e) {
        LOG.error("WorkPoller could not have been started for server: " + sn.name(), e);
        LOG.error("Retrying to start WorkPoller for server: " + sn.name());
        try {
          Thread.sleep(RETRY_PERIOD);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          return null;
        }
      }
    }
  }

  public WorkItemListener getWorkItemListener() {
    return wil;
  }
}
