package com.torneno.common.config;

/**
 * A configuration whose values are system properties named {@code <name>.<key>}.
 */
public abstract class AbstractConfiguration {

  private final String name;

  protected AbstractConfiguration(String name) {
    this.name = name;
  }

  protected String getString(String key, String defaultValue) {
    return System.getProperty(name + "." + key, defaultValue);
  }

  /**
   * The default is returned when the value is missing or is no number.
   */
  protected int getInt(String key, int defaultValue) {
    try {
      return Integer.parseInt(getString(key, "").trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
