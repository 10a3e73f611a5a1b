/*
 * Writes one info log line for each Java EE module reported as deployed, either a resource adapter
 * or a message-driven bean.
 */
package com.torneno.common.event;

import org.apache.log4j.Logger;

/**
 * Reports the Java EE modules that were deployed.
 */
public final class JeeDeploymentVerifier {

  private static final Logger LOG = Logger.getLogger(JeeDeploymentVerifier.class);

  public enum JeeModuleType {
    RA, MDB
  }

  private JeeDeploymentVerifier() {}

  public static void notifyModuleDeployment(JeeModuleType type, String name) {
    LOG.info("Deployed " + type + ": " + name);
  }
}
