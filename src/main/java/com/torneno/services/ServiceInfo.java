package com.torneno.services;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * The definition of one service: how to build it and which bean properties to set on it.
 */
public class ServiceInfo {

  /**
   * The factory settings of the definition.
   */
  public class Config {
    public String getFactoryMethodName() {
      return get("factory-method");
    }
  }

  private final String name;
  private final Properties definitions;

  ServiceInfo(String name, Properties definitions) {
    this.name = name;
    this.definitions = definitions;
  }

  private String get(String key) {
    return definitions.getProperty(name + "." + key);
  }

  public Config getConfig() {
    return new Config();
  }

  /**
   * @return the String parameters of the definition, or null when it has none.
   */
  public Object[] getFunctionParameters() {
    String parameters = get("parameters");
    return (parameters == null) ? null : parameters.trim().split("\\s*,\\s*");
  }

  /**
   * @return the factory class, or null when the service is built by its constructor.
   */
  public Class<?> getFactoryClass() throws ClassNotFoundException {
    String factoryClass = get("factory-class");
    return (factoryClass == null) ? null : Class.forName(factoryClass);
  }

  public Method getFactoryMethod() throws ClassNotFoundException, NoSuchMethodException {
    return pick(getFactoryClass().getMethods(), getConfig().getFactoryMethodName());
  }

  public Constructor<?> getConstructor() throws ClassNotFoundException, NoSuchMethodException {
    Class<?> serviceClass = Class.forName(get("class"));
    return pick(serviceClass.getConstructors(), serviceClass.getName());
  }

  /**
   * Picks the one named {@code wanted} that takes as many parameters as the definition has.
   */
  private <T extends Executable> T pick(T[] candidates, String wanted) throws NoSuchMethodException {
    Object[] parameters = getFunctionParameters();
    int count = (parameters == null) ? 0 : parameters.length;
    for (T candidate : candidates) {
      if (candidate.getName().equals(wanted) && candidate.getParameterCount() == count) {
        return candidate;
      }
    }
    throw new NoSuchMethodException(wanted + " with " + count + " parameters, for service <" + name + ">");
  }

  /**
   * Sets each configured bean property of the service, converted from its text.
   */
  public void populateProperties(Object service) throws IntrospectionException, IllegalAccessException, InvocationTargetException {
    String prefix = name + ".property.";
    PropertyDescriptor[] descriptors = Introspector.getBeanInfo(service.getClass()).getPropertyDescriptors();
    for (String key : definitions.stringPropertyNames()) {
      if (key.startsWith(prefix)) {
        String property = key.substring(prefix.length());
        PropertyDescriptor descriptor = null;
        for (PropertyDescriptor candidate : descriptors) {
          if (candidate.getName().equals(property) && candidate.getWriteMethod() != null) {
            descriptor = candidate;
          }
        }
        if (descriptor == null) {
          throw new IntrospectionException("No writable property " + property + " on " + service.getClass().getName());
        }
        PropertyEditor editor = PropertyEditorManager.findEditor(descriptor.getPropertyType());
        editor.setAsText(definitions.getProperty(key));
        descriptor.getWriteMethod().invoke(service, editor.getValue());
      }
    }
  }
}
