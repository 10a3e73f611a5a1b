package com.torneno.ra.workpoller;

/**
 * Operations take a server constant, or read it from the work item, to pick the service that
 * handles them.
 */
public interface WorkServiceInterface {
  // //////////
  // Available servers for polling
  // //////////
  ServerNames[] getRegisteredPollingServers();

  // //////////
  // Interface specific
  // //////////
  public int availableWork(ServerNames serverName, String accessKey) throws Exception;
  public WorkItem acceptWork(ServerNames serverName, String accessKey) throws Exception;
  WorkItem[] acceptWorkBulk(ServerNames serverName, int numberWorkItems, String accessKey) throws Exception;
  /**
   * The implementation passes this value on as the number of work items to accept.
   */
  InitWork acceptWorkBulkInit(ServerNames serverName, int notifyForTimes) throws Exception;
  public void rejectWork(WorkItem workItem) throws Exception;
  public void rejectWorkBulk(ServerNames serverName, WorkItem[] workItems) throws Exception;
  public void cancelWork(WorkItem workItem) throws Exception;
  public void completeWork(WorkItem workItem) throws Exception;
  
  public void registerAccessKey(ServerNames serverName, String accessKey) throws Exception;
  public void deregisterAccessKey(ServerNames serverName, String accessKey) throws Exception;

  // //////////
  // Server types
  // //////////
  public enum ServerNames {
    /**
     * The constant order is part of the contract. Ordinals 0..15 are the execution engines, and
     * ProcessAnalytics00 to ProcessAnalytics15 follow each other. Engine ids and polling servers are
     * looked up by ordinal, so new constants go at the end.
     */
    ProcessExec00, ProcessExec01, ProcessExec02, ProcessExec03, ProcessExec04, ProcessExec05, ProcessExec06, ProcessExec07, //
    ProcessExec08, ProcessExec09, ProcessExec10, ProcessExec11, ProcessExec12, ProcessExec13, ProcessExec14, ProcessExec15, //
    Personalization, Collaboration, CollabStat, Portal, ProcessAnalytics00, //
    ProcessAnalytics01, ProcessAnalytics02, ProcessAnalytics03, ProcessAnalytics04, ProcessAnalytics05, ProcessAnalytics06, ProcessAnalytics07, //
    ProcessAnalytics08, ProcessAnalytics09, ProcessAnalytics10, ProcessAnalytics11, ProcessAnalytics12, ProcessAnalytics13, ProcessAnalytics14, //
    ProcessAnalytics15, ProcessDesign, Forums, Notifications, Channels, Metadata, NotificationsEmail
  }
}
