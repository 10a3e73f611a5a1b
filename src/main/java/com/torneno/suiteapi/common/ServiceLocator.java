/*
 * Provides one service manager loaded from "services.properties", plus a service context that acts
 * as the Administrator user.
 */
package com.torneno.suiteapi.common;

import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;

/**
 * Entry point to the default services and the administrator's context.
 */
public final class ServiceLocator {

  public static final String ADMIN_USERNAME = "Administrator";

  /**
   * Loaded once, when the class is initialized. A missing resource leaves it with no definitions.
   */
  private static final ServiceManager SERVICE_MANAGER = new ServiceManager("services.properties");

  private ServiceLocator() {}

  public static ServiceContext getAdministratorServiceContext() {
    // Each call returns a new context, so callers never share one instance.
    return new ServiceContext(ADMIN_USERNAME);
  }

  public static ServiceManager getServiceManager() {
    return SERVICE_MANAGER;
  }
}
