package com.dortaria.diffusion.command.server.v4.controller;

import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.message.MessageSourceType;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;
import com.dortaria.diffusion.api.topic.TopicSubscriptionHandler;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.server.v4.ServerServiceContext;
import com.dortaria.diffusion.command.server.v4.V4ServiceAdapter;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.statistics.collectors.aggregate.AggregateTopicStatisticsCollector;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;
import com.dortaria.diffusion.v4.adapters.messages.SingleTopicMessageFactory;

import org.picocontainer.injectors.ProviderAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PicoContainer static provider of a {@link V4ServiceAdapter}.
 *
 */
public final class V4ServiceAdapterProvider extends ProviderAdapter {

  private static final Logger LOG =
      LoggerFactory.getLogger(V4ServiceAdapterProvider.class);


  /**
   * Provide a {@link V4ServiceAdapter}. Creates the necessary topic.
   *
   * @param publisher - the publisher to create the topic on
   * @param serialisers - the serialisation context
   * @return a service adapter
   * @throws CheckedDiffusionException from creation of topic
   */
  public V4ServiceAdapter provide(Publisher publisher,
                                  SerialisationContext serialisers)
      throws CheckedDiffusionException {

    // The service topic carries no data, and each subscription to it is vetted by the handler
    // below.
    TopicDefinition definition = new TopicDefinition(TopicDataType.NONE);
    definition.setProperty(
        TopicProperty.SUBSCRIPTION_HANDLER,
        new ValidateServiceTopicSubscription());

    // The topic name "@" is repeated in the statistics exclusion and the listener registration
    // below. All three must be changed together, or the adapter will stop receiving commands or
    // the topic will be counted in the aggregate statistics.
    final Topic serviceTopic = publisher.addTopic(
        "@",
        null,
        definition);

    // Exclude the service topic from the aggregate topic statistics
    AggregateTopicStatisticsCollector
            .addExclusionPattern("@");

    // Messages the adapter produces are addressed to the service topic created above.
    ServiceAdapter.MessageFactory messages = new SingleTopicMessageFactory(serviceTopic);

    V4ServiceAdapter service =
        new V4ServiceAdapter(new ServerServiceContext(), serialisers, messages);

    // Only messages from topic clients on "@" are routed to the adapter. This is how commands
    // reach it.
    publisher.addTopicListener(service,
        MessageSourceType.TOPIC_CLIENT,
        "@");

    return service;
  }

  /**
   * Validate a subscription to the command path.
   */
  static final class ValidateServiceTopicSubscription
      implements TopicSubscriptionHandler {

    /**
     * The cast assumes every TopicClient passed in is a ClientSession. Any other implementation
     * would fail with ClassCastException instead of being refused.
     */
    @Override
    public boolean clientSubscriptionRequest(
        TopicClient client,
        Topic topic) throws AuthorisationException {

      // Only sessions with a peer session may subscribe
      ClientSession featureClient = (ClientSession) client;

      if (featureClient.getPeerSession() != null) {
        return true;
      }

      // The guard skips the message text lookup when warnings are disabled.
      if (LOG.isWarnEnabled()) {
        LOG.warn(I18nUtils.getText(
            "CMD_SERVICE_PUBLISHER_SERVICE_TOPIC_SUBSCRIPTION_BLOCKED"),
            client.getClientID(),
            "@");
      }
      // Refusal is signalled by returning false. No AuthorisationException is thrown here.
      return false;
    }
  }
}
