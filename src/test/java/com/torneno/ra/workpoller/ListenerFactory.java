/*
 * Wraps a single UnattendedRequestListener as the MessageEndpointFactory the poller asks for
 * endpoints. Each endpoint is a new dynamic proxy that hands onMessage to the wrapped listener and
 * answers every other call with null, and no delivery is transacted.
 */
package com.torneno.ra.workpoller;

import com.torneno.process.engine.UnattendedRequest;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.resource.spi.UnavailableException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

/**
 * A caller's endpoint factory: its endpoints hand each request to the listener.
 */
class ListenerFactory implements MessageEndpointFactory {

  /**
   * Shared by every endpoint this factory makes, so any state the listener keeps is seen by all of
   * them.
   */
  private final UnattendedRequestListener listener;

  ListenerFactory(UnattendedRequestListener listener) {
    this.listener = listener;
  }

  @Override
  public MessageEndpoint createEndpoint(XAResource xaResource) throws UnavailableException {
    // The proxy implements both interfaces so callers can cast it to either. Calls are routed by
    // method name only, the XAResource is ignored, and a runtime exception from the listener
    // propagates out of the proxy call.
    return (MessageEndpoint) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {MessageEndpoint.class, UnattendedRequestListener.class},
        (endpoint, method, args) -> method.getName().equals("onMessage") ? listener.onMessage((UnattendedRequest) args[0]) : null);
  }

  @Override
  public MessageEndpoint createEndpoint(XAResource xaResource, long timeout) throws UnavailableException {
    // The timeout is ignored because an endpoint is always made at once.
    return createEndpoint(xaResource);
  }

  @Override
  public boolean isDeliveryTransacted(Method method) {
    return false;
  }

  @Override
  public String getActivationName() {
    return "ad hoc";
  }

  @Override
  public Class<?> getEndpointClass() {
    return UnattendedRequestListener.class;
  }
}
