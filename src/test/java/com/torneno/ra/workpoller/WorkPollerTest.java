/*
 * Each test submits requests to the engine queue, accepts them through a WorkPoller and runs them
 * with execute, which calls the listener on other threads. The tests wait on the poller's
 * WorkItemListener count and then check how the engine recorded each item. Items are completed
 * with the listener's response and cancelled when the listener throws. When no endpoint is
 * available or the poller is released, the rest of a batch goes back to waiting. An access key
 * limits what the poller may accept.
 */
package com.torneno.ra.workpoller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.kougar.driver.EngineStandIn;
import com.torneno.process.engine.ContinuationResponse;
import com.torneno.process.engine.UnattendedRequest;
import com.torneno.ra.workpoller.WorkServiceInterface.ServerNames;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.resource.spi.UnavailableException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.transaction.xa.XAResource;

import org.junit.Before;
import org.junit.Test;

/**
 * The ad hoc poller, outside a container, with a caller's endpoint factory and the engine stand-in.
 */
public class WorkPollerTest {

  /**
   * Copy-on-write lists, because worker threads append while the test thread reads.
   */
  private final List<ContinuationResponse> responses = new CopyOnWriteArrayList<>();
  private final List<Thread> threads = new CopyOnWriteArrayList<>();
  /**
   * Keeps every response it makes and the thread it ran on, so engine records can be matched to
   * these objects.
   */
  private final UnattendedRequestListener respond = request -> {
    ContinuationResponse response = new ContinuationResponse();
    responses.add(response);
    threads.add(Thread.currentThread());
    return response;
  };

  @Before
  public void resetEngines() {
    EngineStandIn.reset();
  }

  private EngineStandIn.Engine engine() {
    return EngineStandIn.engine("ProcessExec00");
  }

  /**
   * This counter tracks the items execute has in flight; waiting on it is how a test knows the
   * worker threads are done.
   */
  private static WorkItemListener listener(WorkPoller poller) {
    return poller.getUnattendedRequestPollerRar().getWorkItemListener();
  }

  @Test
  public void acceptedItemsRunThroughTheCallersListenerUntilTheKeyIsDeregistered() throws Exception {
    // The poller passes this access key to the engine, which admits requests only for a null key
    // or a registered one.
    WorkPoller poller = new WorkPoller(ServerNames.ProcessExec00, "key");
    poller.setUnattendedRequestListenerFactory(new ListenerFactory(respond));
    poller.registerAccessKey("key");
    engine().submit(new UnattendedRequest());
    engine().submit(new UnattendedRequest());

    // Asks for 5 with 2 waiting, and the engine hands out only what it has.
    WorkItem[] items = poller.acceptWorkBulk(5);
    assertEquals(2, items.length);
    poller.execute(items);
    listener(poller).awaitForWorkToComplete();

    // Compared as sets because the two items may finish in either order.
    Set<ContinuationResponse> recorded = engine().getCompleted().stream().map(WorkItem::getResponse).collect(Collectors.toSet());
    assertEquals(new HashSet<>(responses), recorded);
    assertEquals(2, recorded.size());
    // Delivery must have left the calling thread.
    assertFalse(threads.contains(Thread.currentThread()));

    poller.deregisterAccessKey("key");
    engine().submit(new UnattendedRequest());
    // With the key deregistered, the engine admits nothing, so the third request stays waiting.
    assertEquals(0, poller.acceptWorkBulk(5).length);
  }

  @Test
  public void anItemAcceptedAloneIsCompletedWithTheListenersResponse() throws Exception {
    // A null key is admitted without any registration.
    WorkPoller poller = new WorkPoller(ServerNames.ProcessExec00, null);
    poller.setUnattendedRequestListenerFactory(new ListenerFactory(respond));
    engine().submit(new UnattendedRequest());

    // acceptWork gives one item, or null when none waits; one waits here.
    poller.execute(new WorkItem[] {poller.acceptWork()});
    listener(poller).awaitForWorkToComplete();

    assertEquals(1, engine().getCompleted().size());
    assertEquals(responses.get(0), engine().getCompleted().get(0).getResponse());
  }

  @Test
  public void aListenerThatThrowsGetsItsItemCancelled() throws Exception {
    WorkPoller poller = new WorkPoller(ServerNames.ProcessExec00, null);
    // Always throws, so the item must be cancelled and still counted out.
    poller.setUnattendedRequestListenerFactory(new ListenerFactory(request -> {
      throw new IllegalStateException("fails");
    }));
    engine().submit(new UnattendedRequest());

    poller.execute(poller.acceptWorkBulk(5));
    listener(poller).awaitForWorkToComplete();

    assertEquals(1, engine().getCancelled().size());
    // The failed item must leave the in-flight count too.
    assertEquals(0, listener(poller).getCurrentWorkItemsCount());
  }

  @Test
  public void acceptWorkBulkInitTagsEveryItemWithThePollersServer() throws Exception {
    EngineStandIn.engine("ProcessExec01").submit(new UnattendedRequest());
    EngineStandIn.engine("ProcessExec01").submit(new UnattendedRequest());

    // EngineStandIn's copies carry no server name, so the tag on each item comes from the poller.
    InitWork init = new WorkPoller(ServerNames.ProcessExec01, null).acceptWorkBulkInit(5);

    assertEquals(2, init.getWorkItems().length);
    for (WorkItem item : init.getWorkItems()) {
      assertEquals(ServerNames.ProcessExec01, item.retrieveServerName());
    }
  }

  /**
   * Runs a batch of three whose first endpoint is made by the factory; the second call to the
   * factory throws UnavailableException, or the first releases the poller.
   */
  private void assertTheRestOfTheBatchIsRejected(boolean unavailable) throws Exception {
    WorkPoller poller = new WorkPoller(ServerNames.ProcessExec00, null);
    poller.setUnattendedRequestListenerFactory(new ListenerFactory(respond) {
      // Counts the calls to createEndpoint made by this factory.
      private int endpoints;

      @Override
      public MessageEndpoint createEndpoint(XAResource xaResource) throws UnavailableException {
        // From the second call on, no endpoint is available.
        if (++endpoints > 1 && unavailable) {
          throw new UnavailableException("no endpoint");
        }
        if (!unavailable) {
          // Released during the first call, whose item still runs; the rest of the batch is then
          // rejected.
          poller.release();
        }
        return super.createEndpoint(xaResource);
      }
    });
    for (int i = 0; i < 3; i++) {
      engine().submit(new UnattendedRequest());
    }

    // execute returns true although only the first of the three items ran.
    assertTrue(poller.execute(poller.acceptWorkBulk(3)));
    listener(poller).awaitForWorkToComplete();

    assertEquals(1, engine().getCompleted().size());
    // The two rejected items are back in the engine's waiting queue, not cancelled.
    assertEquals(2, engine().getWaiting());
    assertEquals(0, listener(poller).getCurrentWorkItemsCount());
  }

  @Test
  public void executeRejectsTheRestOfABatchWithoutEndpointsOrOnRelease() throws Exception {
    assertTheRestOfTheBatchIsRejected(true);
    // Reset so the second run starts from an empty engine.
    EngineStandIn.reset();
    assertTheRestOfTheBatchIsRejected(false);
  }
}
