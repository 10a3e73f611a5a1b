package com.torneno.common.logging;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Log4j set-up for the modules deployed in a Java EE container.
 */
public final class ConfigureLog4j {

  private ConfigureLog4j() {}

  /**
   * Makes sure log4j is configured, with a plain console configuration when nothing configured it
   * yet, and returns the logger of the class.
   */
  public static synchronized Logger configureForJeeModule(Class<?> moduleClass) {
    if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
      BasicConfigurator.configure();
    }
    return Logger.getLogger(moduleClass);
  }
}
