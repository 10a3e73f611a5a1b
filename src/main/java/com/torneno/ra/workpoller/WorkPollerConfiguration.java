package com.torneno.ra.workpoller;

import com.torneno.common.config.AbstractConfiguration;

public class WorkPollerConfiguration extends AbstractConfiguration {
  public WorkPollerConfiguration() {
    super("conf.workpoller");
  }

  /*
   * This determines how many threads are allocated in each work poller's thread pool for processing the work queue.
   */
  public int getMaxWorkThreads() {
    // Negative values clamp to 0, and then both the max and min work items are 0.
    return Math.max(0, getInt("MAX_WORK_THREADS", 30));
  }

  public int getMaxWorkItems() {
    //Note: do not change this ratio
    return (int) Math.ceil(0.30 * getMaxWorkThreads());
  }

  /**
   * The minimum never exceeds the maximum. Example: 5 threads gives ceil(1.5) = 2 items and a
   * minimum of 2.
   */
  public int getMinWorkItems() {
    return Math.min(3, getMaxWorkItems());
  }

  public int getTooFewThreadsDelay() {
    return 25;
  }

  public int getWorkStartTimeout() {
    return 10000;
  }

  public int getAverageWorkDelay() {
    return Math.max(0, getInt("AVERAGE_WORK_DELAY", 500));
  }

  public double getWorkDelayHalfRangeRatio() {
    return 0.3;
  }
}
