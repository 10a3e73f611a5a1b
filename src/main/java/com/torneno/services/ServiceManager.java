package com.torneno.services;

import com.torneno.services.exceptions.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The service definitions of one properties resource on the classpath. A service is defined by
 * {@code <name>.class}, or by {@code <name>.factory-class} with {@code <name>.factory-method}, and
 * optionally {@code <name>.parameters} (comma-separated) and {@code <name>.property.<bean property>}.
 */
public class ServiceManager {

  private final Properties definitions = new Properties();

  public ServiceManager(String resource) {
    try (InputStream in = ServiceManager.class.getClassLoader().getResourceAsStream(resource)) {
      if (in != null) {
        definitions.load(in);
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Could not read service definitions " + resource, e);
    }
  }

  public ServiceInfo getServiceInfo(String name) throws ServiceException {
    if (!isService(name + ".class") && !isService(name + ".factory-class")) {
      throw new ServiceException("Unknown service <" + name + ">");
    }
    return new ServiceInfo(name, definitions);
  }

  public int getNumberOfServices() {
    return (int) definitions.stringPropertyNames().stream().filter(this::isService).count();
  }

  private boolean isService(String key) {
    return definitions.containsKey(key) && (key.endsWith(".class") || key.endsWith(".factory-class"))
        && !key.contains(".property.");
  }
}
