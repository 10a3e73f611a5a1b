/*
 * Runs two message-driven beans of the same listener type under ContainerRule and feeds them
 * requests through named EngineStandIn queues. Bean records which class took each request and what
 * it answered in static concurrent maps, because the beans run on container threads while the
 * tests read the maps. The tests check that a response reaches the engine's completed list, that a
 * thrown exception ends as a cancel, and that only one bean receives work, before and after a
 * redeploy.
 */
package com.torneno.ra.workpoller;

import static com.torneno.ra.ContainerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.torneno.kougar.driver.EngineStandIn;
import com.torneno.process.engine.ContinuationResponse;
import com.torneno.process.engine.UnattendedRequest;
import com.torneno.ra.ContainerRule;
import com.torneno.ra.LogCapture;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.MessageDriven;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

public class UnattendedRequestPollerRaTest {

  /**
   * Never cleared, so message counts add up over the class's whole run, from the container's start
   * on.
   */
  static final LogCapture LOG = new LogCapture();

  /**
   * Lets a test check that the engine recorded the very object the bean returned.
   */
  static final Map<UnattendedRequest, ContinuationResponse> RESPONSES = new ConcurrentHashMap<>();
  /**
   * The bean that took each request.
   */
  static final Map<UnattendedRequest, Class<?>> BEANS = new ConcurrentHashMap<>();

  /**
   * A marker type that makes Bean throw, to drive the cancel path.
   */
  static class FailingRequest extends UnattendedRequest {
    private static final long serialVersionUID = 1L;
  }

  @MessageDriven
  public static class Bean implements UnattendedRequestListener {
    @Override
    public ContinuationResponse onMessage(UnattendedRequest request) {
      // Recorded before the failure check, so a failing request still shows which bean took it;
      // getClass gives SecondBean when the inherited method runs there.
      BEANS.put(request, getClass());
      if (request instanceof FailingRequest) {
        // Escapes onMessage, and the engine is expected to record the item as cancelled, not
        // completed.
        throw new IllegalStateException("fails");
      }
      ContinuationResponse response = new ContinuationResponse();
      RESPONSES.put(request, response);
      return response;
    }
  }

  /**
   * A second bean of the same listener type: only one of the two is activated.
   */
  @MessageDriven
  public static class SecondBean extends Bean implements UnattendedRequestListener {}

  @ClassRule
  public static final ContainerRule CONTAINER = new ContainerRule(Bean.class, SecondBean.class);

  @Before
  public void resetEngines() {
    // Only the engine queues are cleared; RESPONSES, BEANS and LOG keep entries from earlier
    // tests, so assertions look up specific requests or count distinct classes.
    EngineStandIn.reset();
  }

  /**
   * Each name maps to one shared queue, created empty on first use after a reset.
   */
  static EngineStandIn.Engine engine(String name) {
    return EngineStandIn.engine(name);
  }

  @Test
  public void requestsReachTheBeanAndAreCompletedWithItsResponse() throws Exception {
    UnattendedRequest exec = new UnattendedRequest();
    UnattendedRequest design = new UnattendedRequest();
    engine("ProcessExec01").submit(exec);
    engine("ProcessDesign").submit(design);
    // Waits on the sum because the two engines are served independently and may finish in either
    // order.
    await(() -> engine("ProcessExec01").getCompleted().size() + engine("ProcessDesign").getCompleted().size() == 2);

    List<WorkItem> completed = engine("ProcessExec01").getCompleted();
    assertEquals(1, completed.size());
    assertSame(RESPONSES.get(exec), completed.get(0).getResponse());
    // EngineStandIn records an item exactly as it is passed in, so a null request shows the
    // request was detached before the item was completed.
    assertNull(completed.get(0).getRequest());
    completed = engine("ProcessDesign").getCompleted();
    assertEquals(1, completed.size());
    assertSame(RESPONSES.get(design), completed.get(0).getResponse());
    assertNull(completed.get(0).getRequest());
  }

  @Test
  public void aBeanThatThrowsGetsItsItemCancelled() throws Exception {
    engine("Collaboration").submit(new FailingRequest());
    // Waiting for the cancel alone is enough, since a failed item is not also completed.
    await(() -> !engine("Collaboration").getCancelled().isEmpty());

    assertEquals(1, engine("Collaboration").getCancelled().size());
    assertEquals(0, engine("Collaboration").getCompleted().size());
  }

  @Test
  public void aSecondActivationIsIgnoredBeforeAndAfterARedeploy() throws Exception {
    for (int i = 0; i < 4; i++) {
      // Four requests on one engine, all of which must reach the single activated bean.
      engine("ProcessExec00").submit(new UnattendedRequest());
    }
    await(() -> engine("ProcessExec00").getCompleted().size() == 4);

    // The second bean's activation is refused with this message once per deployment.
    assertEquals(1, LOG.count("Only one MDB is expected to listen for messages from this resource adapter"));
    // Every request recorded so far, including those from earlier tests, went to one bean class.
    assertEquals(1, new HashSet<>(BEANS.values()).size());

    // a redeploy deactivates both beans and activates them again
    CONTAINER.redeployBeans();
    engine("ProcessExec00").submit(new UnattendedRequest());
    await(() -> engine("ProcessExec00").getCompleted().size() == 5);

    assertEquals(5, engine("ProcessExec00").getCompleted().size());
    // The redeploy activates both beans again and the second is refused again, so the count grows
    // from 1 to 2.
    assertEquals(2, LOG.count("Only one MDB is expected to listen for messages from this resource adapter"));
    // Since BEANS accumulates, a single class here means the same bean kept receiving work across
    // the redeploy.
    assertEquals(1, new HashSet<>(BEANS.values()).size());
  }
}
