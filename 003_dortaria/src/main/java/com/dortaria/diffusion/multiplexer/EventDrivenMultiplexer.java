package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.lockfree.queues.BackOffIdleStrategy;
import com.dortaria.diffusion.lockfree.queues.BatchProcessor;
import com.dortaria.diffusion.lockfree.queues.IdleStrategy;
import com.dortaria.diffusion.lockfree.queues.ManyToOneConcurrentArrayQueue;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.multiplexer.events.MultiplexerEvent;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.publisher.events.MultiplexerLatencyEvent;
import com.dortaria.diffusion.utils.Bucket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanNotificationInfo;
import javax.management.NotificationBroadcasterSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The multiplexer receives work from clients and ensures work is done in a
 * timely and consistent manner.
 * 
 * @todo Rename Multiplexer to MessageProcessor.
 */
public class EventDrivenMultiplexer extends NotificationBroadcasterSupport
    implements Multiplexer, EventDrivenMultiplexerMBean {

  private static final Logger LOG = LoggerFactory.getLogger(EventDrivenMultiplexer.class);

  /**
   * Idling strategy used while there is no work to do, or while waiting to
   * enqueue an event. It is shared by all multiplexers.
   */
  private static final IdleStrategy WAIT = new BackOffIdleStrategy();

  /**
   * The multiplexer name
   */
  private String multiplexerName;

  /**
   * whether the multiplexer is running yet
   */
  private volatile boolean isRunning = false;

  /** the "real" latency warning time */
  private final long latencyWarningTime;

  /**
   * The multiplexer manager that started this multiplexer
   * TODO: remove
   */
  private final MultiplexerManager multiplexerManager;

  /**
   * Incoming events for the multiplexer
   */
  private final ManyToOneConcurrentArrayQueue<MultiplexerEvent> eventQueue;

  /**
   * Used from the multiplexer thread. It receives drained events and holds the clients waiting for
   * a send turn.
   */
  private final MultiplexerEventProcessor multiplexerEventProcessor = new MultiplexerEventProcessor(this);

  /**
   * All registered clients.
   * TODO: see if this is the best collection / best ordering - should we be
   * using the eventQueue and having positional lists of clients (easy).
   */
  private final ConcurrentHashMap<String, MultiplexerClient> multiplexerClientsMap = new ConcurrentHashMap<String, MultiplexerClient>(
      1024, 0.75f, 4);

  /**
   * Latch used when stopping the multiplexer from another thread, count is only
   * ever 1
   */
  private final CountDownLatch shutdownLatch = new CountDownLatch(1);

  /**
   * The clients subscribed to each topic
   */
  private final Map<String, List<MultiplexerClient>> topicClientsMap = new HashMap<String, List<MultiplexerClient>>();

  /**
   * The topics that each client is subscribed to
   */
  private final Map<String, Set<String>> clientTopicMap = new HashMap<String, Set<String>>();

  /**
   * Create a multiplexer
   * 
   * @param id
   *          The multiplexer ID
   * @param multiplexerManager
   *          The multiplexer manager
   * @param qSize
   *          The incoming events queue size
   * @param latencyWarning
   *          The latency warning time for a sent message
   */
  public EventDrivenMultiplexer(String id, MultiplexerManager multiplexerManager, int qSize, long latencyWarning)
      throws DiffusionException {
    multiplexerName = id;
    this.multiplexerManager = multiplexerManager;
    // The queue is bounded at qSize. When it is full, enqueueEvent waits, or handles the event
    // inline if called on the multiplexer thread.
    eventQueue = new ManyToOneConcurrentArrayQueue<MultiplexerEvent>(qSize);
    latencyWarningTime = latencyWarning;
  }

  /**
   * Gets the multiplexer name
   * 
   * @return The multiplexer name
   */
  @Override
public String getName() {
    return multiplexerName;
  }

  /**
   * Register a client with this multiplexer
   * 
   * @param client
   */
  @Override
public void register(MultiplexerClient client) {
    // A client already registered under the same ID is replaced in the map, and the old one keeps
    // its multiplexer reference.
    client.setMultiplexer(this);
    multiplexerClientsMap.put(client.getClientID(), client);
  }

  @Override
  public void unregister(final MultiplexerClient client) {
    // Must run on the multiplexer thread. The check matches by thread name and only applies with
    // assertions enabled.
    assert (Thread.currentThread().getName().contains(getName()));
    String clientID = client.getClientID();

    boolean replaced = !multiplexerClientsMap.remove(clientID, client) && multiplexerClientsMap.containsKey(clientID);

    client.setMultiplexer(null);

    // A client replaced under the same ID leaves the ID's topic set to the new client and only
    // drops itself from the topic client lists.
    if (replaced) {
      for (List<MultiplexerClient> subscribedClients : topicClientsMap.values()) {
        subscribedClients.remove(client);
      }
    }

    // The topic set leaves the map now, but unsubscribing runs later as a queued event, so it is
    // skipped if the multiplexer stops first.
    final Set<String> theClientTopics = replaced ? null : clientTopicMap.remove(clientID);
    if (theClientTopics != null && !theClientTopics.isEmpty()) {
      delayEvent(0, new MultiplexerEvent() {
        @Override
        public void handleEvent(Multiplexer theMultiplexer, Bucket<MultiplexerClient> bucket) {
          Iterator<String> it = theClientTopics.iterator();
          while (it.hasNext()) {
            String topicName = it.next();
            unsubscribeClient(client, topicName);
          }
          theClientTopics.clear();
        }

        @Override
        public MultiplexerEvent duplicate() throws APIException {
          // Returns itself rather than a copy; the event holds only final references.
          return this;
        }
      });
    }
  }

  /**
   * Start the multiplexer
   */
  @Override
  public void start(int priority) {
    // A second call while running does nothing.
    if (isRunning) {
      return;
      // Start each multiplexer ONCE
    }

    isRunning = true;
    execute(priority);
  }

  /**
   * Called to start the new thread
   * 
   * @param priority
   */
  protected void execute(int priority) {
    // The thread is named after the multiplexer. enqueueEvent and unregister recognise the
    // multiplexer thread by that name.
    ThreadService.newThread(this, multiplexerName, priority, true).start();
  }

  /**
   * Stop the multiplexer and wait for the multiplexer to stop. This should only
   * be called from another thread.
   */
  @Override
  public void stop() {
    stop(true);
  }

  /**
   * With wait true this blocks until run() has cleared state and released the latch, so it must
   * not be called that way from the multiplexer's own thread. An interrupt ends the wait without
   * an error.
   */
  public void stop(boolean wait) {
    if (!isRunning) {
      return;
    }
    // This only clears the flag. The loop in run() exits after its current idle step or client
    // turn.
    isRunning = false;
    if (wait) {
      try {
        shutdownLatch.await();
      }
      catch (Exception ex) {
        // cannot stop the multiplexer
      }
    }
  }

  /**
   * Get the load on the multiplexer (number of clients assigned to it)
   * 
   * @return The load
   */
  @Override
  public int getLoad() {
    // Counts registered clients, not clients with pending work.
    return multiplexerClientsMap.size();
  }

  @Override
  public String getManagementType() {
    return multiplexerManager.getManagementType();
  }

  @Override
  public String getManagementName() {
    return getName();
  }

  /**
   * Get the multiplexer name
   * 
   * @return The multiplexer name
   */
  @Override
public String toString() {
    return getName();
  }

  @Override
  public long getLatencyWarningTime() {
    return latencyWarningTime;
  }

  @Override
  public MBeanNotificationInfo[] getNotificationInfo() {
    // notifications for latency warnings
    String[] types = new String[] { "latency.warning" };
    String name = MultiplexerLatencyNotification.class.getName();
    String description = "Multiplexer latency notifications";

    MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);

    return new MBeanNotificationInfo[] { info };
  }

  /**
   * Runs the event handling and client processing loop until stopped
   */
  @Override
public void run() {
    LOG.info(I18nUtils.getText("MULTIPLEXER_STARTED"), this);
    // Each pass drains every queued event before giving one client a send turn, so events are
    // handled between every client turn.
    while (isRunning) {
      // The back-off counter restarts from zero after each client turn.
      int idleCounter = 0;
      boolean idle = handleIncomingEvents();

      while (idle && isRunning) {
        idleCounter = WAIT.idle(idleCounter);
        idle = handleIncomingEvents();
      }

      // perform work after the event processing
      if (isRunning && multiplexerEventProcessor.hasMoreClients()) {
        long processTime = System.currentTimeMillis();
        // Latency is measured only for turns that actually sent messages.
        if (processNextClient()) {
          long time = System.currentTimeMillis() - processTime;

          // check how long it took to send the messages
          checkSendLatency(time);
        }
      }
    }

    // clear() runs before the latch is released, so a waiting stop() returns only after state is
    // released.
    clear();

    shutdownLatch.countDown();
  }

  /**
   * Discards pending events and clients and releases all client and topic
   * references.
   */
  private void clear() {
    // Events still queued are dropped without running.
    while (eventQueue.poll() != null) {
      // Clear backlog of events that have not yet been processed
    }

    // getNextClient removes from both the set and the queue, so they empty together.
    while (multiplexerEventProcessor.hasMoreClients()) {
      multiplexerEventProcessor.getNextClient();
    }

    // clear client references
    Iterator<MultiplexerClient> it = multiplexerClientsMap.values().iterator();
    while (it.hasNext()) {
      MultiplexerClient client = it.next();
      client.setMultiplexer(null);

      // remove client from topics that they're subscribed to
      Set<String> topics = clientTopicMap.remove(client.getClientID());
      // clientTopicMap.remove has already run, so unsubscribeClient finds no topic set and only
      // edits the topic lists.
      if (topics != null && !topics.isEmpty()) {
        Iterator<String> it2 = topics.iterator();
        while (it2.hasNext()) {
          String topicName = it2.next();
          unsubscribeClient(client, topicName);
        }
        topics.clear();
      }
    }
    multiplexerClientsMap.clear();

    // clear subscribed topic references
    clientTopicMap.clear();

    Iterator<List<MultiplexerClient>> it2 = topicClientsMap.values().iterator();
    while (it2.hasNext()) {
      List<MultiplexerClient> clients = it2.next();
      clients.clear();
    }
    topicClientsMap.clear();
  }

  /**
   * Handle incoming multiplexer events for the duration of this call
   * 
   * @return true, if we were 'polling' and were unable to find something,
   *         otherwise false
   */
  private boolean handleIncomingEvents() {
    // The loop idles only when nothing was drained and no client is waiting for a turn.
    long numberOfEventsDrained = eventQueue.drain(multiplexerEventProcessor);

    // process any clients that we might have just added / woken-up
    return (numberOfEventsDrained == 0) && !multiplexerEventProcessor.hasMoreClients();
  }

  /**
   * Get the event queue size so that it can be monitored
   * 
   * @return The queue size
   */
  public int getEventQueueSize() {
    return eventQueue.size();
  }

  /**
   * Check how long it took to process messages for the specified time.
   * 
   * @param time
   */
  private void checkSendLatency(long time) {
    // The comparison is strict: with a 1000 ms warning time, a 1000 ms turn gives no warning.
    // Warnings are raised only in the server VM, while the trace log below runs regardless.
    if (time > latencyWarningTime && DiffusionVM.INSTANCE.isServerVM()) {
      multiplexerManager.issueLatencyWarning(multiplexerName, time);
      // call if listener
      if (ServerEventManager.hasServerNotificationListeners()) {
        ServerEventManager.notify(new MultiplexerLatencyEvent(this,
            time));
      }//end if

      // notify the multiplexer warning
      sendNotification(new MultiplexerLatencyNotification(this, time,
          latencyWarningTime));
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("{} process time..{}", this, Long.valueOf(time));
    }
  }

  private boolean processNextClient() {
    MultiplexerClient client = multiplexerEventProcessor.getNextClient();

    // process client
    return processClient(client);
  }

  /**
   * @param client
   * @return true if messages were sent
   */
  private boolean processClient(MultiplexerClient client) {
    try {
      boolean sentSomeMessages = false;
      // A client that is not ready or has nothing to send leaves the rotation until something
      // wakes it again.
      if (client.isReadyToSend()) {
        // process the client if it's ready to receive messages
        if (client.hasMessages()) {
          client.sendMessages();

          sentSomeMessages = true;

          // if we have more messages and/or more space...
          // let's take another turn at the trough.
          if (client.hasMessages() && client.isReadyToSend()) {
            // The client goes to the back of the queue, so other waiting clients get a turn first.
            multiplexerEventProcessor.add(client);
          }
        }
      }

      return sentSomeMessages;
    }
    catch (Exception ex) {
      // A failing client is logged and not re-queued, and the loop carries on with the others.
      if (LOG.isWarnEnabled()) {
        LOG.warn(I18nUtils.getText("MULTIPLEXER_ERROR_PROCESSING_CLIENT"), client, ex);
      }
    }

    return false;
  }

  /**
   * Handles events on the handler thread
   * 
   */
  private static final class MultiplexerEventProcessor implements BatchProcessor<MultiplexerEvent>,
      Bucket<MultiplexerClient> {
    private final EventDrivenMultiplexer multiplexer;

    /**
     * Clients - the identity hash is used as a set to ensure unique-ness
     */
    private final Map<MultiplexerClient, MultiplexerClient> clientsToProcessSet = new IdentityHashMap<MultiplexerClient, MultiplexerClient>();

    /**
     * Client queue
     */
    private final Deque<MultiplexerClient> clientQueue = new ArrayDeque<MultiplexerClient>();

    /**
     * @param theMultiplexer
     */
    public MultiplexerEventProcessor(EventDrivenMultiplexer theMultiplexer) {
      multiplexer = theMultiplexer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEvent(MultiplexerEvent event, boolean endOfBatch) {
      // catch all errors so that the multiplexer remains responsive
      try {
        // Catching Throwable keeps one failing event from ending the multiplexer thread.
        event.handleEvent(multiplexer, this);
      }
      catch (Throwable e) {
        LOG.warn(I18nUtils.getText("MULTIPLEXER_EVENT_PROCESSOR_ERROR"), e);
      }
    }

    MultiplexerClient getNextClient() {
      // The set and the queue always hold the same clients. On an empty queue, poll gives null and
      // removing null from the IdentityHashMap gives null.
      return clientsToProcessSet.remove(clientQueue.poll());
    }

    boolean hasMoreClients() {
      return !clientsToProcessSet.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(MultiplexerClient client) {
      // Identity, not equals, decides duplicates. A client already waiting keeps its place and is
      // not queued twice.
      if (clientsToProcessSet.put(client, client) == null) {
        clientQueue.add(client);
      }
    }

  }

  /**
   * TODO: Assess whether it is advantageous to have a wakeup entry type whereby
   * a client with the same ID can be dropped from the queue (in case it is not
   * interleaved)
   * 
   * {@inheritDoc}
   */
  @Override
  public void wakeup(MultiplexerClient client) {
    // A null client means every registered client. A client owned by another multiplexer is
    // ignored.
    if (client == null || client.getMultiplexer() == this) {
      enqueueEvent(new WakeupEvent(client));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void scheduleNextWakeup(MultiplexerClient client, long timeToWakeup) {
    if (client == null || client.getMultiplexer() == this) {
      WakeupEvent wakeupEvent = new WakeupEvent(client);
      // Ownership is checked when scheduling, and WakeupEvent checks it again when the event runs.
      delayEvent(timeToWakeup, wakeupEvent);
    }
  }

  /**
   * Delays an event with the specified delay in milliseconds.
   * 
   * @param delay
   *          The delay in milliseconds
   * @param event
   *          The event to enqueue after the specified delay
   */
  @Override
  public void delayEvent(long delay, final MultiplexerEvent event) {
    // The delay is in milliseconds. When the timer fires, the event goes through enqueueEvent, so
    // it is dropped if the multiplexer has stopped by then. If scheduling fails, the failure is
    // logged and the event is lost.
    try {
      ThreadService.schedule(new RunnableTask() {
        @Override
        public void run() {
          enqueueEvent(event);
        }
      }, delay, TimeUnit.MILLISECONDS);
    }
    catch (APIException ex) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(I18nUtils.getText("MULTIPLEXER_EVENT_SCHEDULE_FAILURE"), ex);
      }
    }
  }

  public final class WakeupEvent implements MultiplexerEvent {
    private final MultiplexerClient client;

    public WakeupEvent(MultiplexerClient client) {
      this.client = client;
    }

    @Override
    public void handleEvent(Multiplexer theMultiplexer, Bucket<MultiplexerClient> clientsBucket) {
      // A null client walks the concurrent client map, which tolerates registrations during the
      // walk. A single client is woken only if it still belongs to this multiplexer, since it may
      // have been unregistered after the wakeup was queued.
      if (client == null) {
        // wake up everybody.
        Iterator<MultiplexerClient> it = multiplexerClientsMap.values().iterator();
        while (it.hasNext()) {
          clientsBucket.add(it.next());
        }
      }
      else if (client.getMultiplexer() == theMultiplexer) {
        // wake up a single client
        // (only if it is still registered with this Multiplexer)
        if (LOG.isTraceEnabled()) {
          LOG.trace("Waking client '{}'", client.getClientID());
        }
        clientsBucket.add(client);
      }
    }

    @Override
    public MultiplexerEvent duplicate() throws APIException {
      return this;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
public void enqueueEvent(MultiplexerEvent event) {
    // Events offered while stopped are dropped silently.
    if (!isRunning) {
      return;
    }
    // Escalation: quiet retries until the idle counter reaches 100, then an info log and retries
    // up to 1000, then a warning and retries with no limit until the offer succeeds or the
    // multiplexer stops. The counter carries over between stages.
    int idleCounter = 0;
    boolean success = eventQueue.offer(event);

    if (success) {
      // fast case
      return;
    }

    if (Thread.currentThread().getName().contains(multiplexerName)) {
      // if we're currently running in the multiplexer thread and the queue is
      // full, then waiting here would cause a deadlock - i.e. the queue will
      // never drain while this thread waits. So in this particular case the
      // event is processed directly.
      event.handleEvent(this, multiplexerEventProcessor);
      return;
    }

    // otherwise, move onto a slightly more polite / less clever queue
    // offering scheme
    while (isRunning && !(success = eventQueue.offer(event)) && idleCounter < 100) {
      idleCounter = performSpinLoopWork(idleCounter);
    }
    if (isRunning && !success) {
      if (LOG.isInfoEnabled()) {
        LOG.info(I18nUtils.getText("MULTIPLEXER_EVENT_DELAYED"));
      }
      while (isRunning && !(success = eventQueue.offer(event)) && idleCounter < 1000) {
        idleCounter = performSpinLoopWork(idleCounter);
      }
    }
    if (isRunning && !success) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(I18nUtils.getText("MULTIPLEXER_EVENT_MORE_DELAYED"));
      }
      while (isRunning && !(success = eventQueue.offer(event))) {
        idleCounter = performSpinLoopWork(idleCounter);
      }
    }
  }

  /**
   * Idles between attempts to offer an event to the event queue
   * 
   * @param currentIdleCount
   * @return The updated idle count
   */
  private int performSpinLoopWork(int currentIdleCount) {
    return WAIT.idle(currentIdleCount);
  }

  /**
   * topicClientsMap and clientTopicMap are plain HashMaps with no locking, and they mirror each
   * other: each topic in a client's set should list that client. A repeated subscribe leaves one
   * entry in each.
   */
  @Override
  public void subscribeClient(MultiplexerClient client, String topicName) {
    List<MultiplexerClient> subscribedClients = topicClientsMap.get(topicName);
    if (subscribedClients == null) {
      subscribedClients = new ArrayList<MultiplexerClient>();
      topicClientsMap.put(topicName, subscribedClients);
    }
    if (!subscribedClients.contains(client)) {
      subscribedClients.add(client);
    }

    String clientID = client.getClientID();
    Set<String> clientTopics = clientTopicMap.get(clientID);
    if (clientTopics == null) {
      clientTopics = new HashSet<String>();
      clientTopicMap.put(clientID, clientTopics);
    }
    clientTopics.add(topicName);
  }

  @Override
  public void unsubscribeClient(MultiplexerClient client, String topicName) {
    // Unknown topics or clients are ignored, and an emptied topic list stays in the map.
    List<MultiplexerClient> subscribedClients = topicClientsMap.get(topicName);
    if (subscribedClients != null) {
      subscribedClients.remove(client);
    }

    String clientID = client.getClientID();
    Set<String> topicNames = clientTopicMap.get(clientID);
    if (topicNames != null) {
      topicNames.remove(topicName);
    }
  }

  @Override
  public List<MultiplexerClient> getClientsForTopic(String topicName) {
    // Returns the live list, or null for a topic never subscribed to.
    return topicClientsMap.get(topicName);
  }

  @Override
  @Description("The current number of clients assigned to multiplexer")
  public int getNumberOfClients() {
    return getLoad();
  }

}
