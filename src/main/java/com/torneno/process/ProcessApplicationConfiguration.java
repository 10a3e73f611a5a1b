package com.torneno.process;

import com.torneno.common.config.AbstractConfiguration;

public class ProcessApplicationConfiguration extends AbstractConfiguration {
  public ProcessApplicationConfiguration() {
    super("conf.process");
  }

  /**
   * Milliseconds to wait before an unattended activity call is tried again.
   */
  public int getUnattendedActivityTryTimeout() {
    return getInt("UNATTENDED_ACTIVITY_TRY_TIMEOUT", 500);
  }

  public int getUnattendedActivityRepetitionTimes() {
    return getInt("UNATTENDED_ACTIVITY_REPETITION_TIMES", 3);
  }
}
