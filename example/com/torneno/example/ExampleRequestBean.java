/*
 * Answers each unattended request by logging it and returning an empty ContinuationResponse.
 */
package com.torneno.example;

import com.torneno.process.engine.ContinuationResponse;
import com.torneno.process.engine.UnattendedRequest;
import com.torneno.ra.workpoller.UnattendedRequestListener;

import javax.ejb.MessageDriven;

import org.apache.log4j.Logger;

/**
 * A user's bean: logs each unattended request and answers it.
 */
@MessageDriven
public class ExampleRequestBean implements UnattendedRequestListener {

  private static final Logger LOG = Logger.getLogger(ExampleRequestBean.class);

  @Override
  public ContinuationResponse onMessage(UnattendedRequest request) {
    LOG.info("Unattended request: " + request);
    // A fresh, field-less response is returned for every request, whatever the request holds.
    return new ContinuationResponse();
  }
}
