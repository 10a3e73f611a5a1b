/*
 * A plain bean holding work items and an asynchronous-active count; the array is stored and
 * returned as is, so callers share it.
 */
package com.torneno.ra.workpoller;

public class InitWork {
  private WorkItem[] workItems;
  private int asynchronousActive;

  @edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_REP")
  public WorkItem[] getWorkItems() {
    return workItems;
  }

  @edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_REP2")
  public void setWorkItems(WorkItem[] workItems) {
    this.workItems = workItems;
  }

  public int getAsynchronousActive() {
    return asynchronousActive;
  }

  public void setAsynchronousActive(int asynchronousActive) {
    this.asynchronousActive = asynchronousActive;
  }
}
