package com.torneno.ra.workpoller;

import com.torneno.services.ContextSensitiveService;

/**
 * Queue operations for the calling client's server. availableWork, acceptWork and acceptWorkBulk
 * take the access key, while acceptWorkBulkInit and the item operations do not. rejectWork,
 * cancelWork and completeWork declare InvalidWorkItemException and InvalidTokenException, but
 * rejectWorkBulk declares neither, so a bulk rejection cannot report an invalid item through a
 * checked exception.
 */
public interface WorkService extends ContextSensitiveService {

  /**
   * This returns the current number of available work items.
   * 
   * @return
   */
  public int availableWork(String accessKey);

  /**
   * This attempts to accept the work for this client's server and return it.
   * 
   * @param accessKey
   * @return
   */
  public WorkItem acceptWork(String accessKey);

  /**
   * This attempts to accept at most numberWorkItems of work for this client's server and return the work accepted as an array of WorkItems.
   * 
   * @param numberWorkItems
   * @param accessKey
   * @return
   */
  public WorkItem[] acceptWorkBulk(int numberWorkItems, String accessKey);

  /**
   * @param numberWorkItems
   * @return
   */
  public InitWork acceptWorkBulkInit(int numberWorkItems);

  /**
   * This attempts to have the work item be rejected so it gets put back on the queue for processing.
   * 
   * @param workItem
   *          - WorkItem obtained from acceptWork
   */
  public void rejectWork(WorkItem workItem) throws InvalidWorkItemException, InvalidTokenException;

  /**
   * This attempts to have the work items be rejected so they get put back on the queue for processing.
   * 
   * @param workItems
   *          - Array of WorkItems obtained from acceptWorkBulk
   */
  public void rejectWorkBulk(WorkItem[] workItems);

  /**
   * This attempts to have the work item returned to the CP, but then the CP will cancel it.
   * 
   * @param workItem
   *          - WorkItem obtained from acceptWork
   */
  public void cancelWork(WorkItem workItem) throws InvalidWorkItemException, InvalidTokenException;

  /**
   * This attempts to have the work item processed and then returned to the CP for completion.
   * 
   * @param workItem
   * @throws InvalidTokenException
   * @throws InvalidWorkItemException
   */
  public void completeWork(WorkItem workItem) throws InvalidWorkItemException, InvalidTokenException;

  /**
   * Register the accessKey for this call point.
   * 
   * @param accessKey
   */
  public void registerAccessKey(String accessKey);

  /**
   * Deregister the accessKey for this call point.
   * 
   * @param accessKey
   */
  public void deregisterAccessKey(String accessKey);
}
