/*
 * Keeps one instance per configuration class in a concurrent map. Each instance is created on
 * first request through its no-argument constructor and is then returned on every later call.
 */
package com.torneno.suite.cfg;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out one shared instance per configuration class.
 */
public final class ConfigurationFactory {

  private static final ConcurrentMap<Class<?>, Object> CONFIGURATIONS = new ConcurrentHashMap<>();

  private ConfigurationFactory() {}

  public static <T> T getConfiguration(Class<T> configurationClass) {
    // computeIfAbsent on a ConcurrentHashMap runs create at most once per class, even under
    // concurrent calls. The cast checks that the stored object has the requested type.
    return configurationClass.cast(CONFIGURATIONS.computeIfAbsent(configurationClass, ConfigurationFactory::create));
  }

  private static Object create(Class<?> configurationClass) {
    try {
      return configurationClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      // When creation fails, no entry is stored, so the next request for the class tries again.
      throw new IllegalStateException("Could not create configuration " + configurationClass.getName(), e);
    }
  }
}
