/*
 * STAND-IN for the back-end engines (process execution, analytics, design, notifications,
 * collaboration, ...), which are servers that can't be had here. It keeps each engine's work queue
 * in this JVM: callers submit requests, and the WorkService that the service definitions in
 * stubs/resources build hands them out, takes them back and records how they ended. It is on the
 * classpath of the tests and the start only, not in the product jar.
 */
package com.torneno.kougar.driver;

import com.torneno.kougar.driver.exceptions.SafeRetryException;
import com.torneno.process.engine.UnattendedRequest;
import com.torneno.ra.workpoller.InitWork;
import com.torneno.ra.workpoller.InvalidTokenException;
import com.torneno.ra.workpoller.InvalidWorkItemException;
import com.torneno.ra.workpoller.WorkItem;
import com.torneno.ra.workpoller.WorkService;
import com.torneno.services.ServiceContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A WorkService bound to one engine's state. It is built by {@link #getKougarService}, by its
 * constructor with the engine name, or by its bean property {@code engineName}.
 */
public class EngineStandIn implements WorkService {

  /**
   * One engine's queue, shared by every service bound to it. Items handed out and recorded are
   * copies, as they would be on a real connection.
   */
  public static final class Engine {
    private final Deque<WorkItem> waiting = new ArrayDeque<>();
    private final Map<Long, WorkItem> accepted = new HashMap<>();
    private final List<WorkItem> completed = new ArrayList<>();
    private final List<WorkItem> cancelled = new ArrayList<>();
    private final Set<String> accessKeys = new HashSet<>();
    private int unavailableCalls;

    /**
     * Queues the request as a new work item and returns its work id.
     */
    public synchronized long submit(UnattendedRequest request) {
      WorkItem item = new WorkItem();
      item.setWorkId(IDS.incrementAndGet());
      item.setTokenId(IDS.incrementAndGet());
      item.setRequest(request);
      waiting.add(item);
      return item.getWorkId();
    }

    /**
     * The next {@code calls} calls to this engine throw SafeRetryException.
     */
    public synchronized void setUnavailable(int calls) {
      unavailableCalls = calls;
    }

    public synchronized int getWaiting() {
      return waiting.size();
    }

    public synchronized List<WorkItem> getCompleted() {
      return new ArrayList<>(completed);
    }

    public synchronized List<WorkItem> getCancelled() {
      return new ArrayList<>(cancelled);
    }
  }

  private static final ConcurrentMap<String, Engine> ENGINES = new ConcurrentHashMap<>();
  private static final AtomicLong IDS = new AtomicLong();

  private Engine engine;
  private ServiceContext serviceContext;

  public static Engine engine(String engineName) {
    return ENGINES.computeIfAbsent(engineName, name -> new Engine());
  }

  /**
   * Forgets every engine's state.
   */
  public static void reset() {
    ENGINES.clear();
  }

  /**
   * The factory method of the service definitions.
   */
  public static WorkService getKougarService(String engineName, String interfaceName) {
    if (!WorkService.class.getName().equals(interfaceName)) {
      throw new IllegalArgumentException("The engine stand-in serves " + WorkService.class.getName() + ", not " + interfaceName);
    }
    return new EngineStandIn(engineName);
  }

  public EngineStandIn() {}

  public EngineStandIn(String engineName) {
    setEngineName(engineName);
  }

  public void setEngineName(String engineName) {
    engine = engine(engineName);
  }

  @Override
  public void setServiceContext(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
  }

  /**
   * Every call starts here; an unavailable engine fails it as a lost connection would.
   */
  private void connect() {
    if (engine.unavailableCalls > 0) {
      engine.unavailableCalls--;
      throw EngineStandIn.<RuntimeException>undeclared(new SafeRetryException("Engine unavailable"));
    }
  }

  @SuppressWarnings("unchecked")
  private static <E extends Exception> E undeclared(Exception e) throws E {
    throw (E) e;
  }

  private boolean admits(String accessKey) {
    return accessKey == null || engine.accessKeys.contains(accessKey);
  }

  private static WorkItem copy(WorkItem item) {
    WorkItem copy = new WorkItem();
    copy.setWorkId(item.getWorkId());
    copy.setTokenId(item.getTokenId());
    copy.setRequest(item.getRequest());
    copy.setResponse(item.getResponse());
    return copy;
  }

  /**
   * Takes the item out of the accepted ones: it must have been accepted, under its token.
   */
  private WorkItem take(WorkItem item) throws InvalidWorkItemException, InvalidTokenException {
    WorkItem held = engine.accepted.get(item.getWorkId());
    if (held == null) {
      throw new InvalidWorkItemException();
    }
    if (!held.getTokenId().equals(item.getTokenId())) {
      throw new InvalidTokenException();
    }
    return engine.accepted.remove(item.getWorkId());
  }

  @Override
  public int availableWork(String accessKey) {
    synchronized (engine) {
      connect();
      return admits(accessKey) ? engine.waiting.size() : 0;
    }
  }

  @Override
  public WorkItem acceptWork(String accessKey) {
    WorkItem[] items = acceptWorkBulk(1, accessKey);
    return (items.length == 0) ? null : items[0];
  }

  @Override
  public WorkItem[] acceptWorkBulk(int numberWorkItems, String accessKey) {
    synchronized (engine) {
      connect();
      List<WorkItem> items = new ArrayList<>();
      while (admits(accessKey) && items.size() < numberWorkItems && !engine.waiting.isEmpty()) {
        WorkItem item = engine.waiting.poll();
        engine.accepted.put(item.getWorkId(), item);
        items.add(copy(item));
      }
      return items.toArray(new WorkItem[0]);
    }
  }

  @Override
  public InitWork acceptWorkBulkInit(int numberWorkItems) {
    synchronized (engine) {
      InitWork init = new InitWork();
      init.setWorkItems(acceptWorkBulk(numberWorkItems, null));
      init.setAsynchronousActive(engine.accepted.size());
      return init;
    }
  }

  @Override
  public void rejectWork(WorkItem workItem) throws InvalidWorkItemException, InvalidTokenException {
    synchronized (engine) {
      connect();
      engine.waiting.addFirst(take(workItem));
    }
  }

  /**
   * Items that are not accepted are passed over.
   */
  @Override
  public void rejectWorkBulk(WorkItem[] workItems) {
    synchronized (engine) {
      connect();
      for (WorkItem item : workItems) {
        try {
          engine.waiting.addFirst(take(item));
        } catch (InvalidWorkItemException | InvalidTokenException e) {
          // not this engine's to take back
        }
      }
    }
  }

  @Override
  public void cancelWork(WorkItem workItem) throws InvalidWorkItemException, InvalidTokenException {
    end(workItem, engine.cancelled);
  }

  @Override
  public void completeWork(WorkItem workItem) throws InvalidWorkItemException, InvalidTokenException {
    end(workItem, engine.completed);
  }

  /**
   * Ends the accepted item and records it as it came, with its response and its request, null when
   * detached.
   */
  private void end(WorkItem workItem, List<WorkItem> ended) throws InvalidWorkItemException, InvalidTokenException {
    synchronized (engine) {
      connect();
      take(workItem);
      ended.add(copy(workItem));
    }
  }

  @Override
  public void registerAccessKey(String accessKey) {
    synchronized (engine) {
      connect();
      engine.accessKeys.add(accessKey);
    }
  }

  @Override
  public void deregisterAccessKey(String accessKey) {
    synchronized (engine) {
      connect();
      engine.accessKeys.remove(accessKey);
    }
  }
}
