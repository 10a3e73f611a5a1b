package com.torneno.ra.workpoller;

import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;

/**
 * Activation spec for endpoints receiving unattended requests from this resource adapter.
 *
 */
public class UnattendedRequestPollerConfig
    implements ActivationSpec, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * This is the only state, held so getResourceAdapter can return it. With no other properties,
   * validate accepts every configuration.
   */
  private ResourceAdapter resourceAdapter;

  public ResourceAdapter getResourceAdapter() {
    return this.resourceAdapter;
  }

  /**
   * This method is called by the resource adapter by the method
   * ResourceAdapter.endpointActivation(MessageEndpointFactory, javax.resource.spi.ActivationSpec).
   * 
   * @param ra The resource adapter to be associated with the message endpoint activation
   * @exception ResourceException Indicates an error in the association process.
   */
  public void setResourceAdapter(final ResourceAdapter ra) throws ResourceException {
    this.resourceAdapter = ra;
  }

  /**
   * No properties need validation.
   * 
   * @throws InvalidPropertyException
   */
  public void validate() throws InvalidPropertyException {

  }
}
