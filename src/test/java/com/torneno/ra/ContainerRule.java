package com.torneno.ra;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.ejb.embeddable.EJBContainer;

import org.apache.openejb.assembler.classic.AppInfo;
import org.apache.openejb.assembler.classic.Assembler;
import org.apache.openejb.loader.SystemInstance;
import org.junit.rules.ExternalResource;

/**
 * The embedded container with both adapters deployed from their ra.xml and the given beans alone.
 * The system properties, which the container adds to, are restored when it closes.
 */
public class ContainerRule extends ExternalResource {

  private final Class<?>[] beans;
  private Properties savedSystemProperties;
  private EJBContainer container;

  public ContainerRule(Class<?>... beans) {
    this.beans = beans;
  }

  @Override
  protected void before() throws Exception {
    savedSystemProperties = (Properties) System.getProperties().clone();
    Path modules = Files.createTempDirectory("beans");
    for (Class<?> bean : beans) {
      String file = bean.getName().replace('.', '/') + ".class";
      Path copy = modules.resolve(file);
      Files.createDirectories(copy.getParent());
      try (InputStream in = bean.getClassLoader().getResourceAsStream(file)) {
        Files.copy(in, copy);
      }
    }
    Properties properties = new Properties();
    properties.put("adapters", "new://Deployments?dir=src/main/rar");
    properties.put("openejb.descriptors.output.folder", "target");
    properties.put(EJBContainer.MODULES, modules.toFile());
    container = EJBContainer.createEJBContainer(properties);
  }

  /**
   * Waits up to ten seconds for what the deployed adapters do.
   */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
  }

  /**
   * Undeploys the beans' application and deploys it again, as a redeploy does.
   */
  public void redeployBeans() throws Exception {
    Assembler assembler = SystemInstance.get().getComponent(Assembler.class);
    for (AppInfo app : new ArrayList<>(assembler.getDeployedApplications())) {
      if (!app.ejbJars.isEmpty()) {
        assembler.destroyApplication(app);
        assembler.createApplication(app);
      }
    }
  }

  @Override
  protected void after() {
    container.close();
    System.setProperties(savedSystemProperties);
  }
}
