package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.publisher.ClientMultiplexer;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.io.nio.LoadBalanceable;
import com.dortaria.diffusion.multiplexer.events.MultiplexerEvent;

import java.util.List;

import javax.management.MBeanNotificationInfo;

/**
 * The multiplexer receives work from clients and ensures work is done in a
 * timely and consistent manner.
 * 
 */
public interface Multiplexer extends RunnableTask, ClientMultiplexer, LoadBalanceable, Manageable {

  /**
   * Informs the multiplexer that the client has work to do - has now become
   * ready for work
   * 
   * @param client
   *          The client that now has work to do
   */
  void wakeup(MultiplexerClient client);

  /**
   * Specifies that the multiplexer should wake up the client at a future point
   * in time.
   * 
   * @param client
   *          The client that now has work to do
   * @param timeToWakeup
   *          The delay in milliseconds after which the client will be awoken.
   */
  void scheduleNextWakeup(MultiplexerClient client, long timeToWakeup);

  /**
   * The latency warning time set for this multiplexer
   * 
   * @return The latency time
   */
  long getLatencyWarningTime();

  /**
   * Returns the multiplexer notification information to JMX
   * 
   * @return The multiplexer notification info
   */
  MBeanNotificationInfo[] getNotificationInfo();

  /**
   * Enqueues an event on this multiplexer.
   * 
   * @param event
   *          The event
   */
  void enqueueEvent(MultiplexerEvent event);

  /**
   * EventDrivenMultiplexer keys the client by its ID and points the client back at itself.
   */
  void register(MultiplexerClient client);

  /**
   * EventDrivenMultiplexer expects this on its own thread, and topic cleanup follows later as a
   * queued event.
   */
  void unregister(MultiplexerClient client);

  /**
   * EventDrivenMultiplexer waits for its thread to finish, so this must not be called on that
   * thread.
   */
  void stop();

  /**
   * EventDrivenMultiplexer ignores a second call while it is running.
   */
  void start(int priority) throws DiffusionException;
  
  /**
   * The delay is in milliseconds, and the event is enqueued once it elapses.
   */
  void delayEvent(long delay, MultiplexerEvent event);
  
  /**
   * Subscribe client to messages on topic
   * @param client
   * @param topicName
   */
  void subscribeClient(MultiplexerClient client, String topicName);
  
  /**
   * Unsubscribe client to messages on topic
   * @param client
   * @param topicName
   */
  void unsubscribeClient(MultiplexerClient client, String topicName);

  /**
   * Get the clients for the specified topic
   * @param topicName
   * @return The list of clients for the topic
   */
  List<MultiplexerClient> getClientsForTopic(String topicName);
}
