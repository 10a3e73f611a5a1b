package com.torneno.services;

/**
 * A service that acts for the user of the context it is given before use.
 */
public interface ContextSensitiveService {
  void setServiceContext(ServiceContext serviceContext);
}
