package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.types.ReceiveContext;
import com.dortaria.diffusion.client.types.SendOptions;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Send messages to or receive messages from topics.
 */
public interface Messaging extends Feature, SendOptions.Builder.Factory {

  /**
   * Send a message on a topic.
   *
   * @param topicPath
   * @param callback
   */
  void send(String topicPath, Content content, SendCallback callback)
      throws SessionClosedException, IllegalArgumentException;

  /**
   * Send a message on a topic.
   *
   * @param topicPath
   * @param options
   * @param callback
   */
  void send(String topicPath, Content content, SendOptions options, SendCallback callback)
      throws SessionClosedException, IllegalArgumentException;

  /**
   * Send a message on a topic.
   *
   * @param topicPath
   * @param context
   * @param callback
   */
  <C> void send(String topicPath, Content content, C context, SendContextCallback<C> callback)
      throws SessionClosedException, IllegalArgumentException;

  /**
   * Send a message on a topic.
   *
   * @param topicPath
   * @param options
   * @param context
   * @param callback
   */
  <C> void send(String topicPath, Content content, SendOptions options, C context, SendContextCallback<C> callback)
      throws SessionClosedException, IllegalArgumentException;

  /**
   * Messages on topics matching the selector will be notified to the specified {@link Listener}
   * as well as any other listeners that were previously added.
   *
   * @param selector
   * @param listener that will be notified of any messages
   */
  void addListener(TopicSelector selector, Listener listener)
      throws IllegalArgumentException, SessionClosedException;

  /**
   * Messages on topics matching the topic path will be notified to the specified {@link Listener}
   * as well as any other listeners that were previously added.
   *
   * @param topicPath
   * @param listener that will be notified of any messages
   */
  void addListener(String topicPath, Listener listener)
      throws IllegalArgumentException, SessionClosedException;

  /**
   * Remove a listener. It will not be notified of any messages on topics it previously matched
   * by a call to {@link #addListener}.
   *
   * @param listener that will be removed
   */
  void removeListener(Listener listener)
      throws SessionClosedException, IllegalArgumentException;

  /**
   * The specified {@link Listener} that will be notified of
   * messages not delivered to another registered {@link Listener}.
   *
   * @param listener the listener to be added.
   */
  void setFallbackListener(Listener listener)
      throws SessionClosedException, IllegalArgumentException;

  /**
   * Return all listeners that match a specific topic path.
   *
   * @param topicPath the topic path to get listeners for
   * @return All listeners that match the topic path.
   */
  Set<Listener> getListenersForTopic(String topicPath);

  /**
   * A callback that is notified when a send has completed.
   */
  interface SendCallback extends Callback {
    /**
     * Called when the message send has completed.
     */
    void onComplete();

    /**
     * Default send callback implementation that just logs events.
     */
    public static class Default extends Callback.Default implements SendCallback {
      /**
       * One static logger, named after the nested Default class, is shared by every instance, so
       * this output can be filtered apart from other classes.
       */
      private static final Logger log = LoggerFactory.getLogger(SendCallback.Default.class);

      @Override
      public void onComplete() {
        // Logged at debug. SLF4J fills the {} placeholders only when that level is enabled, so the
        // toString of this is not called otherwise.
        log.debug("{} - Send complete", this);
      }
    }
  }

  /**
   * A callback with context that is notified when a send has completed.
   *
   * @param <C> The context parameter
   */
  interface SendContextCallback<C> extends ContextCallback<C> {

    /**
     * Called when the message send has completed.
     */
    void onComplete(C context);

    /**
     * Default send callback implementation that just logs events.
     *
     */
    public static class Default<C> extends ContextCallback.Default<C>
    implements SendContextCallback<C> {
      /**
       * A separate logger from SendCallback.Default, so the two default callbacks can be filtered
       * independently.
       */
      private static final Logger log = LoggerFactory.getLogger(SendContextCallback.Default.class);

      @Override
      public void onComplete(C context) {
        // The context is rendered through its toString; a null context prints as "null".
        log.debug("{} - Send complete, context={}", this, context);
      }
    }
  }
  /**
   * This is the notification listener for incoming messages matching registered topics.
   */
  public interface Listener {

    /**
     * Notified whenever a message is received by the local client on a topic path.
     *
     * @param topicPath The path to the topic
     * @param content The content of the message
     * @param context The context for this message
     * @return if this callback consumed the message
     */
    boolean onMessageReceived(String topicPath, Content content, ReceiveContext context);

    /**
     *
     * Default listener implementation that just logs notifications.
     *
     */
    public static class Default implements Listener {

      /**
       * One static logger shared by every Default listener; the toString of this tells instances
       * apart in the output.
       */
      private static final Logger log = LoggerFactory.getLogger(Listener.Default.class);

      @Override
      public boolean onMessageReceived(String topicPath, Content content, ReceiveContext context) {
        // Logged at warn, unlike the debug-level send callbacks, so messages that reach this
        // default listener show up at ordinary logging levels.
        log.warn("{} - Received message for topic {} : {} [{}]", this, topicPath, content, context);
        // Returns false, reporting the message as not consumed under the onMessageReceived return
        // contract.
        return false;
      }
    }
  }
}
