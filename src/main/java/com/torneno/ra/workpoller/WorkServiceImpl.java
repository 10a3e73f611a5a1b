/*
 * Routes work-polling calls for a named server (checking, accepting, completing, rejecting and
 * cancelling work, and registering access keys) to a WorkService built by reflection from service
 * configuration. Each operation first resolves a new service instance through
 * getService(ServerNames), which maps the enum constant to a service manager and service name,
 * creates the object and hands it the administrator ServiceContext. Accepted work items are
 * stamped with their server name, so later complete, reject and cancel calls on an item route back
 * to the same server. Complete and reject go through retry, which repeats only on
 * SafeRetryException, up to the configured count, pausing between attempts.
 */
package com.torneno.ra.workpoller;

import com.torneno.kougar.driver.exceptions.SafeRetryException;
import com.torneno.naming.Multiple;
import com.torneno.process.ProcessApplicationConfiguration;
import com.torneno.process.engine.UnattendedRequest;
import com.torneno.services.ContextSensitiveService;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceInfo;
import com.torneno.services.ServiceManager;
import com.torneno.services.exceptions.ServiceException;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.ServiceLocator;

import java.beans.IntrospectionException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class WorkServiceImpl implements WorkServiceInterface {
  private static final Logger LOG = Logger.getLogger(WorkServiceImpl.class);

  /**
   * Sent as interfaceName to every lookup, where instantiateService writes it into the parameters
   * of a getKougarService factory call.
   */
  private static final String WORK_SERVICE = WorkService.class.getName();

  /**
   * Maximum number of attempts retry makes; both values are read once at construction and never
   * change afterwards.
   */
  private final int repetitionTimes;
  /**
   * Pause in milliseconds that retry sleeps after each SafeRetryException.
   */
  private final long tryTimeout;

  /**
   * Reads the retry settings from the shared application configuration; the other constructor lets
   * a caller supply its own configuration.
   */
  public WorkServiceImpl() {
    this(ConfigurationFactory.getConfiguration(ProcessApplicationConfiguration.class));
  }

  public WorkServiceImpl(ProcessApplicationConfiguration config) {
    this.tryTimeout = config.getUnattendedActivityTryTimeout();
    this.repetitionTimes = config.getUnattendedActivityRepetitionTimes();
  }

  // /////////////////////
  // service lookup per server
  // /////////////////////
  public static ServerNames getServerNameForProcessExecution(int engineId) {

    // Engine ids are enum ordinals, so 0 to 15 give ProcessExec00 to ProcessExec15, 16 gives
    // Personalization, and a negative id or one past the last constant throws
    // ArrayIndexOutOfBoundsException.
    return ServerNames.values()[engineId];
  }

  /**
   * Builds a new service object on every call, with no caching, so each public method and each
   * retry attempt performs a full reflective lookup.
   */
  public static WorkService getService(ServerNames serverName) throws Exception {
    switch (serverName) {
    case ProcessExec00:
    case ProcessExec01:
    case ProcessExec02:
    case ProcessExec03:
    case ProcessExec04:
    case ProcessExec05:
    case ProcessExec06:
    case ProcessExec07:
    case ProcessExec08:
    case ProcessExec09:
    case ProcessExec10:
    case ProcessExec11:
    case ProcessExec12:
    case ProcessExec13:
    case ProcessExec14:
    case ProcessExec15:
      // Execution constants occupy ordinals 0 to 15, so the ordinal is the engine number directly,
      // e.g. ProcessExec05 gives service name process-engine-execution-service-5.
      return getProcessExecution(serverName.ordinal());
    case ProcessAnalytics00:
    case ProcessAnalytics01:
    case ProcessAnalytics02:
    case ProcessAnalytics03:
    case ProcessAnalytics04:
    case ProcessAnalytics05:
    case ProcessAnalytics06:
    case ProcessAnalytics07:
    case ProcessAnalytics08:
    case ProcessAnalytics09:
    case ProcessAnalytics10:
    case ProcessAnalytics11:
    case ProcessAnalytics12:
    case ProcessAnalytics13:
    case ProcessAnalytics14:
    case ProcessAnalytics15:
      // The engine is the distance from ProcessAnalytics00, so ProcessAnalytics07 maps to analytics
      // engine 7.
      return getProcessAnalytics(serverName.ordinal() - ServerNames.ProcessAnalytics00.ordinal());
    case Personalization:
      return getPersonalization();
    case Collaboration:
      return getCollaboration();
    case CollabStat:
      return getCollaborationStatistics();
    case Portal:
      return getPortal();
    case ProcessDesign:
      return getProcessDesign();
    case Forums:
      return getForums();
    case Notifications:
      return getNotification();
    case Channels:
      return getChannels();
    case Metadata:
      return getMetadata();
    case NotificationsEmail:
      return getNotificationEmail();
    // Every current constant has its own case, so this branch and the null return are reached only
    // for a constant added to the enum without a case here.
    default:
      break;
    }

    return null;
  }

  /**
   * @param engine 0..15
   */
  private static WorkService getProcessExecution(int engine) throws Exception {

    // Rejects numbers outside 0 to 15 before any service name is built.
    if (engine < 0 || engine > 15) {
      throw new RuntimeException("Invalid engine (must be 0 to 15)");
    }

    ServiceContext serviceContext = ServiceLocator.getAdministratorServiceContext();

    // Execution engines are looked up in the EXECUTION manager, not the default ServiceLocator
    // manager used by the fixed-name helpers.
    ServiceManager serviceManager = Multiple.EXECUTION.getServiceManager();

    return (WorkService) getService(serviceManager, serviceContext,
            "process-engine-execution-service-" + engine, WORK_SERVICE);
  }

  /**
   * This and the other helpers without an engine number differ only in the service name they pass
   * to the three-argument getService, which uses the default ServiceLocator manager and the
   * administrator context.
   */
  private static WorkService getPersonalization() throws Exception {
    ServiceContext serviceContext = ServiceLocator.getAdministratorServiceContext();
    return (WorkService) getService(serviceContext, "personalization-user-service", WORK_SERVICE);
  }

  private static WorkService getChannels() throws Exception {
    ServiceContext serviceContext = ServiceLocator.getAdministratorServiceContext();
    return (WorkService) getService(serviceContext, "leadermessage-service", WORK_SERVICE);
  }

  private static WorkService getCollaboration() throws Exception {
    ServiceContext serviceContext = ServiceLocator.getAdministratorServiceContext();
    return (WorkService) getService(serviceContext, "collab-user", WORK_SERVICE);
  }

  private static WorkService getCollaborationStatistics() throws Exception {
    ServiceContext serviceContext = ServiceLocator.getAdministratorServiceContext();
    return (WorkService) getService(serviceContext, "collaboration-statistics-service", WORK_SERVICE);
  }

  private static WorkService getForums() throws Exception {
    ServiceContext serviceContext = ServiceLocator.getAdministratorServiceContext();
    return (WorkService) getService(serviceContext, "forums-metadata-service", WORK_SERVICE);
  }

  private static WorkService getMetadata() throws Exception {
    ServiceContext serviceContext = ServiceLocator.getAdministratorServiceContext();
    return (WorkService) getService(serviceContext, "metadata-service", WORK_SERVICE);
  }

  private static WorkService getNotification() throws Exception {
    ServiceContext serviceContext = ServiceLocator.getAdministratorServiceContext();
    return (WorkService) getService(serviceContext, "notification-service-k", WORK_SERVICE);
  }

  private static WorkService getNotificationEmail() throws Exception {
    ServiceContext serviceContext = ServiceLocator.getAdministratorServiceContext();
    return (WorkService) getService(serviceContext, "notification-email-service", WORK_SERVICE);
  }

  private static WorkService getPortal() throws Exception {
    ServiceContext serviceContext = ServiceLocator.getAdministratorServiceContext();
    return (WorkService) getService(serviceContext, "portal-page-service", WORK_SERVICE);
  }

  /**
   * @param engine 0..15
   */
  private static WorkService getProcessAnalytics(int engine) throws Exception {

    if (engine < 0 || engine > 15) {
      throw new RuntimeException("Invalid engine (must be 0 to 15)");
    }

    ServiceContext serviceContext = ServiceLocator.getAdministratorServiceContext();

    // Analytics engines have their own ANALYTICS manager, so process-analytics-service-3, for
    // example, is resolved there.
    ServiceManager serviceManager = Multiple.ANALYTICS.getServiceManager();

    return (WorkService) getService(serviceManager, serviceContext, "process-analytics-service-" + engine, WORK_SERVICE);
  }

  private static WorkService getProcessDesign() throws Exception {
    ServiceContext serviceContext = ServiceLocator.getAdministratorServiceContext();
    return (WorkService) getService(serviceContext, "process-design-service-kougar", WORK_SERVICE);
  }

  // /////////////////////
  // generic service
  // /////////////////////
  private static Object instantiateService(ServiceInfo serviceInfo, String interfaceName) throws ClassNotFoundException, ServiceException, IllegalArgumentException,
          SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, InstantiationException, IntrospectionException {

    // Remains null when the configuration has no default parameters, so the factory method or
    // constructor below is then invoked with no arguments.
    Object[] params = null;

    // get a copy of the default parameters to allow diff instances
    Object[] defaultParameters = serviceInfo.getFunctionParameters();
    if (defaultParameters != null) {
      params = new Object[defaultParameters.length];
      for (int i = 0; i < defaultParameters.length; i++) {
        params[i] = defaultParameters[i];
      }
    }

    if (params != null) {
      String factoryMethod = serviceInfo.getConfig().getFactoryMethodName();
      // Only getKougarService factories receive the interface name. With three or more parameters
      // it replaces slot 2, e.g. [a, b, c] becomes [a, b, WorkService class name]; with exactly
      // two it replaces slot 1; shorter arrays are left as they are.
      if ("getKougarService".equals(factoryMethod)) {
        if (params.length >= 3) {
          params[2] = interfaceName;
        }
        else if (params.length >= 2) {
          params[1] = interfaceName;
        }
      }
    }

    Object service = null;

    Constructor<?> constructor;

    // Is it a factory class?
    Class<?> factoryClass = serviceInfo.getFactoryClass();
    // A configured factory class takes precedence; the constructor is used only when none is set.
    if (factoryClass != null) {
      // Yes, so find the method and create it
      Method factoryMethod = serviceInfo.getFactoryMethod();
      // A static factory method is invoked with a null receiver; otherwise a new factory instance
      // is created for each lookup.
      if (Modifier.isStatic(factoryMethod.getModifiers())) {
        service = factoryMethod.invoke(null, params);
      }
      else {
        try {
          Object instance = factoryClass.newInstance();
          service = factoryMethod.invoke(instance, params);
        }
        catch (InstantiationException e) {
          // Rethrows with the factory class named in the message, so a failed lookup shows which
          // class could not be created.
          throw new InstantiationException("Could not instantiate factory class " + factoryClass);
        }
      }
    }
    else {
      // No, it's a regular old constructor
      constructor = serviceInfo.getConstructor();
      service = constructor.newInstance(params);
    }

    // Configured properties are applied after creation, whichever path created the object.
    serviceInfo.populateProperties(service);

    return service;
  }

  private static Object getService(ServiceManager serviceManager, ServiceContext serviceContext, String name, String interfaceName) throws ClassNotFoundException,
          ServiceException, IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, InstantiationException,
          IntrospectionException {

    // The name must be known to this manager, so engine services and fixed-name services are found
    // only in their own managers.
    ServiceInfo serviceInfo = serviceManager.getServiceInfo(name);
    Object service = instantiateService(serviceInfo, interfaceName);

    // Only ContextSensitiveService implementations receive the context; other services ignore it,
    // and a null context is accepted for them.
    if (service instanceof ContextSensitiveService) {
      if (serviceContext == null) {
        throw new ServiceException("Service <" + name + "> requires a " + "ServiceContext because it implements ContextSensitiveService");
      }

      ((ContextSensitiveService) service).setServiceContext(serviceContext);
    }

    return service;

  }

  private static Object getService(ServiceContext serviceContext, String name, String interfaceName) throws ClassNotFoundException, ServiceException,
          IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, InstantiationException,
          IntrospectionException {
    // Fixed-name services all come from the default manager; the engine helpers call the
    // four-argument overload directly with their own manager.
    ServiceManager serviceManager = ServiceLocator.getServiceManager();
    return getService(serviceManager, serviceContext, name, interfaceName);
  }

  // /////////////////////
  // implemented methods
  // /////////////////////
  @Override
  public int availableWork(ServerNames serverName, String accessKey) throws Exception {
    WorkService workService = getService(serverName);
    return workService.availableWork(accessKey);
  }

  @Override
  public WorkItem acceptWork(ServerNames serverName, String accessKey) throws Exception {
    // The work item returned from this call is what later complete, reject and cancel calls use to
    // find this server again.
    WorkService workService = getService(serverName);
    WorkItem wi = workService.acceptWork(accessKey);
    // A null result means no work was handed out, so nothing is stamped and null reaches the
    // caller.
    if (wi != null) {
      wi.setServerName(serverName);
    }

    return wi;
  }

  @Override
  public WorkItem[] acceptWorkBulk(ServerNames serverName, int numberWorkItems, String accessKey) throws Exception {
    WorkService workService = getService(serverName);
    WorkItem[] wis = workService.acceptWorkBulk(numberWorkItems, accessKey);

    // set Server name / thread
    for (WorkItem wi : wis) {
      // Each item carries its own server name, so items from one bulk call can later be completed
      // or cancelled one by one.
      wi.setServerName(serverName);
    }

    return wis;
  }

  @Override
  public InitWork acceptWorkBulkInit(ServerNames serverName, int numberWorkItems) throws Exception {
    WorkService workService = getService(serverName);
    InitWork initWorkItem = workService.acceptWorkBulkInit(numberWorkItems);

    // set Server name / thread
    WorkItem[] wis  = initWorkItem.getWorkItems();
    // Items inside the init result are stamped the same way as those from acceptWorkBulk.
    for (WorkItem wi : wis) {
      wi.setServerName(serverName);
    }

    return initWorkItem;
   }

  @Override
  public void cancelWork(WorkItem workItem) throws Exception {
    // The item must carry a server name, as set by acceptWork, acceptWorkBulk or
    // acceptWorkBulkInit, or the lookup cannot find its service.
    WorkService workService = getService(workItem.retrieveServerName());
    workService.cancelWork(workItem);
  }

  @Override
  public void completeWork(WorkItem workItem) throws Exception {
    WorkService workService = getService(workItem.retrieveServerName());
    // Complete is retried, unlike cancel, which is attempted once.
    FunctionCompleteWork function = new FunctionCompleteWork(workItem, workService);

    retry(function);
  }

  @Override
  public ServerNames[] getRegisteredPollingServers() {

    // The set removes duplicates; the returned array follows HashSet iteration order, not enum
    // order.
    Set<ServerNames> pollingServers = new HashSet<ServerNames>();

    // Adds the first N constants by ordinal for N execution connections, e.g. 3 connections add
    // ProcessExec00 to ProcessExec02, giving 7 servers with the four fixed ones below.
    for (int i = 0; i < Multiple.EXECUTION.getNumberOfConnections(); i++) {
      pollingServers.add(ServerNames.values()[i]);
    }

    pollingServers.add(ServerNames.ProcessDesign);
    pollingServers.add(ServerNames.NotificationsEmail);
    pollingServers.add(ServerNames.Notifications);
    pollingServers.add(ServerNames.Collaboration);

    return pollingServers.toArray(new ServerNames[pollingServers.size()]);
  }

  @Override
  public void rejectWork(WorkItem workItem) throws Exception {
    WorkService workService = getService(workItem.retrieveServerName());
    FunctionRejectWork function = new FunctionRejectWork(workItem, workService);

    retry(function);
  }

  @Override
  public void rejectWorkBulk(ServerNames serverName, WorkItem[] workItems) throws Exception {
    // An empty array skips both the service lookup and the remote call, so nothing is retried.
    if (0 < workItems.length) {
      WorkService workService = getService(serverName);
      FunctionRejectWorkBulk function = new FunctionRejectWorkBulk(serverName, workItems, workService);

      retry(function);
    }
  }

  @Override
  public void registerAccessKey(ServerNames serverName, String accessKey) throws Exception {
    WorkService workService = getService(serverName);
    workService.registerAccessKey(accessKey);
  }

  @Override
  public void deregisterAccessKey(ServerNames serverName, String accessKey) throws Exception {
    WorkService workService = getService(serverName);
    workService.deregisterAccessKey(accessKey);
  }

  // /////////////////////
  // Functions for retry
  // /////////////////////
  private interface FunctionParameter {
    /**
     * Returns a description of the action, which retry logs after a successful attempt.
     */
    public String execute() throws Exception;
  }
  
  private static class FunctionCompleteWork implements FunctionParameter {

    WorkItem workItem;

    public FunctionCompleteWork(WorkItem workItem, WorkService workService) {
      this.workItem = workItem;
    }

    @Override
    public String execute() throws Exception {
      // The service is looked up again on each attempt, so a retry after a SafeRetryException
      // works with a new instance.
      WorkService workService = getService(workItem.retrieveServerName());

      String msg = "Complete workItem: " + workItem;
      if (LOG.isDebugEnabled()) {
        LOG.debug(msg);
      }

      // Saved so that it can be put back on the item whatever happens in the call below.
      UnattendedRequest request = workItem.getRequest();

      try {
        // The item is passed to completeWork without its request; the finally block puts it back
        // on success or failure, so a later attempt and the caller still find it on the item.
        workItem.setRequest(null);
        workService.completeWork(workItem);
      }
      finally {
        workItem.setRequest(request);
      }
      return msg;
    }
    

  }

  private static class FunctionRejectWork implements FunctionParameter {

    WorkItem workItem;

    public FunctionRejectWork(WorkItem workItem, WorkService workService) {
      this.workItem = workItem;
    }

    @Override
    public String execute() throws Exception {
      WorkService workService = getService(workItem.retrieveServerName());

      // The message is built only when debug logging is on, so retry otherwise logs an empty
      // action text.
      String msg = "";
      if (LOG.isDebugEnabled()) {
        msg = "Reject workItem: " + workItem;
        LOG.debug(msg);
      }
      
      workService.rejectWork(workItem);
      return msg;
    }
  }

  private static class FunctionRejectWorkBulk implements FunctionParameter {

    ServerNames serverName;
    WorkItem[] workItems;

    public FunctionRejectWorkBulk(ServerNames serverName, WorkItem[] workItems, WorkService workService) {
      this.serverName = serverName;
      this.workItems = workItems;
    }

    @Override
    public String execute() throws Exception {
      // Uses the server name given to rejectWorkBulk, not the names stamped on the items, so all
      // items go to that one server.
      WorkService workService = getService(serverName);

      String header = "Reject workItem(s): ";

      StringBuilder msg = new StringBuilder();
      // Each item is logged once on its own and collected into the returned multi-line message,
      // only when debug logging is on.
      if (LOG.isDebugEnabled()) {
        msg.append(header).append('\n');
        for (WorkItem wi : workItems) {
          LOG.debug(header + wi);
          msg.append('\t').append(wi).append('\n');
        }
      }
      
      workService.rejectWorkBulk(workItems);
      return msg.toString();
    }
  }

  // /////////////////////
  // retry
  // /////////////////////
  private void retry(FunctionParameter function) throws Exception {

    String msgPostfix = "";
    int attempt = 0;

    Exception exception = null;
    // Example with repetitionTimes 3 and tryTimeout 500: success on the second attempt follows one
    // 500 ms sleep and leaves attempt at 1; three failures sleep three times and leave attempt at
    // 3, which triggers the throw below.
    for (attempt = 0; attempt < repetitionTimes; attempt++) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Try connect number is " + (attempt + 1) + " of " + repetitionTimes);
      }

      try {
        msgPostfix = function.execute();

        if (LOG.isDebugEnabled()) {
          LOG.debug("Successful connect for action: " + msgPostfix);
        }
        
        // Leaving by break keeps attempt below repetitionTimes, which is how the check after the
        // loop knows an attempt succeeded.
        break;
      }
      catch (Exception e) {
        exception = e;

        // don't follow with the repetition if wrong exception has occured
        if (!(e instanceof SafeRetryException)) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("An exception other than SafeRetryException has occured.  Suspend attempt to connect for action: " + msgPostfix);
          }
          
          // Any exception that is not a SafeRetryException is rethrown at once, with no sleep and
          // no further attempts.
          throw e;
        }

        // try next time
        if (LOG.isDebugEnabled()) {
          LOG.debug("SafeRetryException. Try connect number is " + attempt + ".  Action Item: " + msgPostfix, e);
        }

        try {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Next attempt in: " + tryTimeout + " milliseconds");
          }

          // The sleep also follows the last failed attempt. An interrupt ends the retries with the
          // last failure and is kept for the caller.
          Thread.sleep(tryTimeout);
        }
        catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    }

    // throw exception if necessary
    if (attempt == repetitionTimes) {
      // exception is null only when repetitionTimes is 0 and no attempt ran, which yields an
      // IllegalArgumentException; otherwise the last SafeRetryException is thrown.
      throw (exception == null) ? new IllegalArgumentException() : exception;
    }
  }

}
