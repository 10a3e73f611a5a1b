package com.torneno.example;

import com.torneno.kougar.driver.EngineStandIn;
import com.torneno.process.engine.UnattendedRequest;

import java.io.File;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;

/**
 * Runs the embedded container with both adapters and the example beans until it is stopped. One
 * request is submitted to the stand-in of execution engine 0, for the request bean to answer.
 */
public final class Start {

  private Start() {}

  public static void main(String[] args) throws InterruptedException {
    Properties properties = new Properties();
    properties.put("adapters", "new://Deployments?dir=src/main/rar");
    properties.put("openejb.descriptors.output.folder", "target");
    properties.put(EJBContainer.MODULES, new File("target/example-classes"));
    EJBContainer.createEJBContainer(properties);
    EngineStandIn.engine("ProcessExec00").submit(new UnattendedRequest());
    Thread.currentThread().join();
  }
}
