package com.torneno.naming;

import com.torneno.services.ServiceManager;

/**
 * The back-end servers that run as several engines, each with its own service definitions.
 */
public enum Multiple {
  EXECUTION("execution-services.properties"), ANALYTICS("analytics-services.properties");

  private final ServiceManager serviceManager;

  Multiple(String resource) {
    serviceManager = new ServiceManager(resource);
  }

  public ServiceManager getServiceManager() {
    return serviceManager;
  }

  /**
   * The number of engines that the definitions hold.
   */
  public int getNumberOfConnections() {
    return serviceManager.getNumberOfServices();
  }
}
