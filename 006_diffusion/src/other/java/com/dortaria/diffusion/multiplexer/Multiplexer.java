package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.multiplexer.events.MultiplexerEvent;

/**
 * Interface for a multiplexer.
 * <p>
 * The fundamental guarantee provided by a Multiplexer is that the consumers
 * will only be provoked one at a time and never from more than one thread.
 * <p>
 * Multiplexers are owned by a single thread. To hand-off control to a multiplexer
 * from an external thread, the {@link #enqueueEvent(MultiplexerEvent)} must be used. 
 * {@link MultiplexerEvent}s are processed by the multiplexer in the order that they arrive.
 *
 */
public interface Multiplexer {

    /**
     * Ask the multiplexer to process the client.
     * <p>
     * Note: this will enqueue a multiplexer event, even if the
     * thread of the client is the multiplexer thread.
     *
     * @param client The client that needs to be processed.
     */
    void wakeup(MultiplexerClient client);

    /**
     * Tell the multiplexer to wake the client up after the given delay.
     *
     * @param client The client.
     * @param timeToWakeup The delay in milliseconds before the client is woken up.
     */
    void scheduleNextWakeup(MultiplexerClient client, long timeToWakeup);

    /**
     * Schedule a task on the scheduler service to be run at some point in the future.
     * This task will not be running on the multiplexer thread.
     *
     * @param runnable The task to run.
     * @param delay The delay in milliseconds before the task is run.
     */
    void scheduleBackgroundTask(Runnable runnable, long delay);

    /**
     * Put an event on the queue for processing on the single thread processor.
     * <p>
     * This method may block until the event is successfully enqueued or the multiplexer has stopped.
     *
     * @param event The event to enqueue.
     */
    void enqueueEvent(MultiplexerEvent event);

    /**
     * Register a client with this multiplexer.
     * This also causes the multiplexer to set 'this' as the multiplexer of the client.
     *
     * @param client The client.
     */
    void register(MultiplexerClient client);

    /**
     * Unregister a client with this multiplexer.
     * This also sets the multiplexer of the client to <code>null</code>.
     *
     * @param client The client.
     */
    void unregister(MultiplexerClient client);

    /**
     * Stop the multiplexer.
     */
    void stop();

    /**
     * Start the multiplexer.
     */
    void start();

    /**
     * Subscribe a multiplexer client to a topic.
     *
     * @param client The client.
     * @param topicName The topic name.
     */
    void subscribeClient(MultiplexerClient client, String topicName);

    /**
     * Unsubscribe a multiplexer client from a topic.
     *
     * @param client The client.
     * @param topicName The topic name.
     */
    void unsubscribeClient(MultiplexerClient client, String topicName);

    /**
     * Send a message to the given topic
     * to each client that has been subscribed to it
     * and that is not the specified excluded client.
     *
     * @param message The message.
     * @param excludedClient An optional excluded client.
     * @param priority The priority.
     */
    void sendTopicMessage(TopicMessage message, MultiplexerClient excludedClient, MessagePriority priority);

    /**
     * Is the current thread the thread of this
     * multiplexer ? This method will return <code>true</code> if the Thread in which this method is called
     * is the same Thread that this Multiplexer is using.
     *
     * @return Whether this multiplexer is the current thread.
     */
    boolean isMultiplexerThread();

    /**
     * This allows a {@link com.dortaria.diffusion.multiplexer.MultiplexerLatencyReporter} to be registered with this multiplexer.
     * <p>
     * Important: the reporter methods are called on the multiplexer thread, so should make no reference to the multiplexer.
     *
     * @param reporter The reporter, or <code>null</code>.
     */
    void setLatencyReporter(MultiplexerLatencyReporter reporter);

    /**
     * Get the name of the multiplexer.
     *
     * @return The multiplexer name;
     */
    String getName();

    /** @return The number of clients on this multiplexer */
    int getNumberOfClients();
}
