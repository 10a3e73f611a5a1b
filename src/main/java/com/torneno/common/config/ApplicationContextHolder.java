/*
 * Builds the Spring context from one classpath XML file on the first getBean call and keeps it for
 * every later lookup by type.
 */
package com.torneno.common.config;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Holds the application's Spring context, created on first use from its bean definitions.
 */
public final class ApplicationContextHolder {

  private static final String BEAN_DEFINITIONS = "torneno-context.xml";

  private static ApplicationContext applicationContext;

  private ApplicationContextHolder() {}

  public static synchronized <T> T getBean(Class<T> beanClass) {
    // The check runs inside the synchronized method, so concurrent first calls still build only
    // one context.
    if (applicationContext == null) {
      applicationContext = new ClassPathXmlApplicationContext(BEAN_DEFINITIONS);
    }
    // Spring's lookup by type throws when no bean, or more than one, matches the class.
    return applicationContext.getBean(beanClass);
  }
}
