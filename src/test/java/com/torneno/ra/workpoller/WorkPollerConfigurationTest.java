/*
 * Checks that MAX_WORK_THREADS is read from its system property on each call, with 30 when it is
 * unset or not a number.
 */
package com.torneno.ra.workpoller;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class WorkPollerConfigurationTest {

  @After
  public void unconfigure() {
    // Cleared after each test so later tests see the default.
    System.clearProperty("conf.workpoller.MAX_WORK_THREADS");
  }

  @Test
  public void maxWorkThreadsIsReadFromItsPropertyElseDefaults() {
    WorkPollerConfiguration config = new WorkPollerConfiguration();
    assertEquals(30, config.getMaxWorkThreads());
    System.setProperty("conf.workpoller.MAX_WORK_THREADS", "5");
    assertEquals(5, config.getMaxWorkThreads());
    // The item limit is derived from the thread limit: 5 threads give 2 items.
    assertEquals(2, config.getMaxWorkItems());
    System.setProperty("conf.workpoller.MAX_WORK_THREADS", "five");
    assertEquals(30, config.getMaxWorkThreads());
  }
}
