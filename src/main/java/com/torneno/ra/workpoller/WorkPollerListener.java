/*
 * Logs each lifecycle event of a WorkPoller run by a work manager, naming its server, and on
 * rejection or a failed completion asks that poller's resource adapter to schedule a fresh poller
 * for the same server.
 */
package com.torneno.ra.workpoller;

import java.io.Serializable;

import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;

import org.apache.log4j.Logger;

public class WorkPollerListener implements WorkListener, Serializable {

	private static final long serialVersionUID = -8609473359196198410L;
	private static final String LOG_NAME = WorkPollerListener.class.getName();
	private static final Logger LOG = Logger.getLogger(LOG_NAME);

	/**
	 * Each handler casts the event's work to WorkPoller, so work of any other type fails here with
	 * ClassCastException.
	 */
	public void workAccepted(WorkEvent e) {
		String server = ((WorkPoller) e.getWork()).getServer().name();
		if(LOG.isDebugEnabled()) {
			LOG.debug("The WorkPoller has been ACCEPTED by the AppServer for server: " + server);
		}
	}

	/**
	 * A poller whose run() throws completes with the exception attached, as the ad hoc work
	 * manager wraps it in WorkCompletedException, and only then is a replacement scheduled; an
	 * exit after release() just logs.
	 */
	public void workCompleted(WorkEvent e) {
		WorkPoller wp = (WorkPoller) e.getWork();
		String server = wp.getServer().name();
		WorkException we = e.getException();
		// workCompleted doesn't mean exception.  It just means the Thread
		// finished.
		if(null==we) {
			if(LOG.isInfoEnabled()) {
				LOG.info("The WorkPoller has been COMPLETED by the AppServer for server: " + server);
			}
		} else {
			LOG.error("The WorkPoller has been CANCELLED by the AppServer for server: " + server, e.getException());
			LOG.error("Restarting the WorkPoller for server: " + server);
			wp.getUnattendedRequestPollerRar().scheduleWorkPoller(wp.getServer());
		}
	}

	/**
	 * Rejection, such as a missed start timeout, always schedules a replacement.
	 */
	public void workRejected(WorkEvent e) {
		WorkPoller wp = (WorkPoller) e.getWork();
		String server = wp.getServer().name();
		LOG.error("The WorkPoller has been REJECTED by the AppServer for server: " + server, e.getException());
		wp.getUnattendedRequestPollerRar().scheduleWorkPoller(wp.getServer());
	}

	public void workStarted(WorkEvent e) {
		if(LOG.isInfoEnabled()) {
			String server = ((WorkPoller) e.getWork()).getServer().name();
			LOG.info("The WorkPoller has been STARTED by the AppServer for server: " + server);
		}
	}

}
