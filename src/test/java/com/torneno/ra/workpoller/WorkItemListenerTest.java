/*
 * Checks that awaitForWorkToComplete blocks while counted items remain and returns once another
 * thread has counted them down to zero.
 */
package com.torneno.ra.workpoller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorkItemListenerTest {

  /**
   * Turns a hang in the wait into a test failure.
   */
  @Test(timeout = 10000)
  public void awaitForWorkToCompleteReturnsWhenNoItemIsLeft() throws Exception {
    WorkItemListener listener = new WorkItemListener();
    // Counted up before the finisher starts, so the wait cannot see zero too early.
    listener.incrementWorkItemsThreadsCount(2);
    Thread finisher = new Thread(() -> {
      for (int i = 0; i < 2; i++) {
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
          return;
        }
        listener.decrementWorkItemsThreadsCount();
      }
    });
    finisher.start();
    listener.awaitForWorkToComplete();
    assertEquals(0, listener.getCurrentWorkItemsCount());
  }
}
