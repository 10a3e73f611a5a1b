/*
 * Tests WorkServiceImpl on top of EngineStandIn queues. A SafeRetryException is retried up to
 * UNATTENDED_ACTIVITY_REPETITION_TIMES tries, and any other failure surfaces on the first try. The
 * tests also check that getService maps each server name to its engine and rejects an unknown
 * service or an engine index outside 0 to 15.
 */
package com.torneno.ra.workpoller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.kougar.driver.EngineStandIn;
import com.torneno.kougar.driver.exceptions.SafeRetryException;
import com.torneno.process.ProcessApplicationConfiguration;
import com.torneno.process.engine.UnattendedRequest;
import com.torneno.ra.workpoller.WorkServiceInterface.ServerNames;
import com.torneno.services.exceptions.ServiceException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WorkServiceImplTest {

  @Before
  public void configure() {
    EngineStandIn.reset();
    // Three tries per call, set before each test.
    System.setProperty("conf.process.UNATTENDED_ACTIVITY_REPETITION_TIMES", "3");
  }

  @After
  public void unconfigure() {
    System.clearProperty("conf.process.UNATTENDED_ACTIVITY_REPETITION_TIMES");
    System.clearProperty("conf.process.UNATTENDED_ACTIVITY_TRY_TIMEOUT");
  }

  /**
   * Set before the configuration is built, so the service made here uses this try timeout.
   */
  private WorkServiceImpl workService(int tryTimeout) {
    System.setProperty("conf.process.UNATTENDED_ACTIVITY_TRY_TIMEOUT", String.valueOf(tryTimeout));
    return new WorkServiceImpl(new ProcessApplicationConfiguration());
  }

  /**
   * Submits one request and accepts it right away with no access key, giving an item ready to end.
   */
  private static WorkItem accepted(WorkServiceImpl workService) throws Exception {
    EngineStandIn.engine("ProcessExec00").submit(new UnattendedRequest());
    return workService.acceptWorkBulk(ServerNames.ProcessExec00, 1, null)[0];
  }

  @Test
  public void safeRetryFailuresAreRetriedUpToTheConfiguredTimes() throws Exception {
    WorkServiceImpl workService = workService(10);
    EngineStandIn.Engine engine = EngineStandIn.engine("ProcessExec00");
    WorkItem first = accepted(workService);
    // Two failing calls, then the third try completes the item.
    engine.setUnavailable(2);
    workService.completeWork(first);
    assertEquals(1, engine.getCompleted().size());

    WorkItem item = accepted(workService);
    // Three failures use up every try, so the last SafeRetryException reaches the caller and
    // nothing more is completed.
    engine.setUnavailable(3);
    try {
      workService.completeWork(item);
      fail();
    } catch (SafeRetryException e) {
      assertEquals(1, engine.getCompleted().size());
    }
  }

  @Test(timeout = 10000)
  public void otherFailuresAreRethrownAtOnce() throws Exception {
    // With a one-minute try timeout and a 10 second limit on the test, passing shows the second
    // call was not retried.
    WorkServiceImpl workService = workService(60000);
    WorkItem item = accepted(workService);
    workService.completeWork(item);
    try {
      // The engine no longer holds the item as accepted, so ending it again throws
      // InvalidWorkItemException.
      workService.completeWork(item);
      fail();
    } catch (InvalidWorkItemException e) {
      // the item was completed already
    }
  }

  /**
   * With one request submitted to the named engine, a result of 1 shows the service resolved for
   * the server reads that engine.
   */
  private static int available(ServerNames server, String engine) throws Exception {
    EngineStandIn.engine(engine).submit(new UnattendedRequest());
    return WorkServiceImpl.getService(server).availableWork(null);
  }

  @Test
  public void getServiceResolvesEachKindOfServerToItsEngine() throws Exception {
    assertEquals(1, available(ServerNames.ProcessExec01, "ProcessExec01"));
    assertEquals(1, available(ServerNames.ProcessAnalytics01, "ProcessAnalytics01"));
    // built by a factory method, by a constructor, and by a constructor and a bean property
    assertEquals(1, available(ServerNames.ProcessDesign, "ProcessDesign"));
    assertEquals(1, available(ServerNames.Collaboration, "Collaboration"));
    assertEquals(1, available(ServerNames.Notifications, "Notifications"));
  }

  @Test
  public void getServiceRefusesAnUnknownServiceAndAnEngineOutOfRange() throws Exception {
    try {
      // The failure message names the service that was looked up for ProcessExec02.
      WorkServiceImpl.getService(ServerNames.ProcessExec02);
      fail();
    } catch (ServiceException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("process-engine-execution-service-2"));
    }
    // Called by reflection with access checks off and a null target, since the method is static;
    // its exception arrives wrapped in InvocationTargetException.
    Method getProcessExecution = WorkServiceImpl.class.getDeclaredMethod("getProcessExecution", int.class);
    getProcessExecution.setAccessible(true);
    try {
      // 16 is one past the last valid engine index.
      getProcessExecution.invoke(null, 16);
      fail();
    } catch (InvocationTargetException e) {
      assertEquals("Invalid engine (must be 0 to 15)", e.getCause().getMessage());
    }
  }
}
