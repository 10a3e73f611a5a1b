package com.torneno.ra.workpoller;

import com.torneno.process.engine.ContinuationResponse;
import com.torneno.process.engine.UnattendedRequest;

/**
 * WorkItem casts its MessageEndpoint to this interface and stores the returned response. The
 * endpoint is released afterwards even if onMessage throws.
 */
public interface UnattendedRequestListener {
  /**
   * This method is called by the resource adapter container each time a message is delivered to the
   * endpoint. To the extent that it is feasible, the operations performed by onMessage on behalf of
   * the message endpoint are carried out within the context of the transaction and security
   * identity determined by the resource adapter. Any invocations of other enterprise beans made by
   * the onMessage method are performed in the same security and transaction context as the
   * onMessage method.
   * 
   * @param request {@link UnattendedRequest} to be processed by the endpoint.
   * @return {@link ContinuationResponse} The method may throw an unchecked exception instead of
   *         returning a response. In this case, the resource adapter handles the exception.
   */
  ContinuationResponse onMessage(final UnattendedRequest request);
}
