package com.dortaria.diffusion.command.server.v4.controller;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A publisher that informs registered listeners of client subscriptions and
 * unsubscriptions.
 *
 */
public final class InternalV5Publisher extends Publisher {

  private static final Logger LOG =
      LoggerFactory.getLogger(InternalV5Publisher.class);

  private final ListenerSupport<SubscriptionListener> listeners =
      new COWListListenerSupport<SubscriptionListener>();

  /**
   * A callback interface that is invoked on subscriptions and unsubscriptions.
   */
  public interface SubscriptionListener {
    /**
     * The client has subscribed to the topic.
     *
     * @param client - the client
     * @param topic  - the topic
     */
    void onSubscription(Client client, Topic topic);

    /**
     * The client has unsubscribed to the topic.
     *
     * @param client - the client
     * @param topic  - the topic
     */
    void onUnsubscription(Client client, Topic topic);
  }

  /**
   * Add a listener callback.
   *
   * @param listener the listener
   */
  public void addSubscriptionListener(SubscriptionListener listener) {
    this.listeners.add(listener);
  }

  /**
   * A load message is sent only when the subscription did not already load the topic and the topic
   * has data to supply it.
   */
  @Override
  public void subscription(final Client client, final Topic topic,
      boolean loaded) {
    // Send the load message before informing the listeners of the
    // subscription.
    if (!loaded && topic.hasData()) {
      // A failed send is only logged at debug level. Listeners are still told of the subscription
      // even if the client never got the load message.
      try {
        client.send(topic.getData().getLoadMessage(client));
      }
      catch(APIException e) {
        LOG.debug("Unable to send load message from topic data", e);
      }
    }
    // Every registered listener receives the same client and topic. Both parameters are final so
    // that the anonymous informer can capture them.
    listeners.apply(new ListenerSupport.Informer<SubscriptionListener>() {
      @Override
      public void inform(SubscriptionListener listener) {
        listener.onSubscription(client, topic);
      }
    });
  }

  @Override
  public void unsubscription(final Client client, final Topic topic) {
    // Unsubscription sends nothing to the client and only informs the listeners.
    listeners.apply(new ListenerSupport.Informer<SubscriptionListener>() {
      @Override
      public void inform(SubscriptionListener listener) {
        listener.onUnsubscription(client, topic);
      }
    });
  }
}
