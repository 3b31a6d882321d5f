/*
 * On each new session, builds a replication stream for that client and registers it with the
 * server's multiplexer state. The update format is chosen once per session from a system property:
 * the multiplexer's zlib format when the property is true, otherwise uncompressed. Six one-way
 * service references are obtained from the shared locator, each selected for the client connection
 * type at the current protocol version. The nested stream then turns each replication callback
 * into a message through the matching reference and hands it to that client's multiplexer state,
 * while topic updates skip the services and use the update source's own message.
 */
package com.dortaria.diffusion.replication.streams.outbound;

import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessagePriority;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.messageclient.RecipientMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.MultiplexerReplicationStream;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.SingletonMessageCache;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.streams.TopicAddedWithValue;
import com.dortaria.diffusion.replication.topic.streams.TopicRemoved;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import net.jcip.annotations.Immutable;

/**
 * Implementation of a set of outbound replication streams.
 *
 */
@Immutable
public final class OutboundReplicationStreamsImpl implements OutboundReplicationStreams {

  /**
   * Configuration property name to control replication update compression. If set to true,
   * replicated updates are compressed.
   */
  static final String COMPRESS_REPLICATED_UPDATES_PROPERTY = "diffusion.replication.compress_updates";

  /**
   * Shared by every session; each call to onNewSession obtains a fresh set of references from it.
   */
  private final OneWayServiceLocator serviceLocator;

  /**
   * Constructor.
   *
   * @param serviceLocator
   *          the service locator to use for sending messages.
   */
  public OutboundReplicationStreamsImpl(OneWayServiceLocator serviceLocator) {
    this.serviceLocator = serviceLocator;
  }

  @Override
  public void onNewSession(ServerMultiplexerState multiplexerState, RecipientMultiplexerState clientMultiplexerState) {
    final TopicMessageFormat updateFormat;
    // The property is read on every call, so changing it only affects sessions registered
    // afterwards; existing streams keep the format fixed in their final field.
    if (ConfigurationUtils.getBooleanSystemProperty(COMPRESS_REPLICATED_UPDATES_PROPERTY)) {
      updateFormat = multiplexerState.getZlibMessageFormat();
    } else {
      updateFormat = TopicMessageFormat.UNCOMPRESSED_FORMAT;
    }

    // The stream is tied to clientMultiplexerState twice: as the registration key here and as the
    // recipient of every message it sends.
    multiplexerState.addReplicationStream(
        clientMultiplexerState,
        new ReplicationStreamImpl(
            createServiceReference(ServerServices.PARTITION_EVENT),
            createServiceReference(ServerServices.REPLICATION_STREAM_TOPIC_ADDED),
            createServiceReference(ServerServices.REPLICATION_STREAM_TOPIC_ADDED_WITH_VALUE),
            createServiceReference(ServerServices.REPLICATION_STREAM_TOPIC_REMOVED),
            createServiceReference(ServerServices.SEND_SERIALISED_OBJECT),
            createServiceReference(ServerServices.REMOVE_SERIALISED_OBJECT),
            clientMultiplexerState,
            updateFormat));
  }

  /**
   * Each reference is obtained with a SingletonMessageCache factory and then narrowed to the
   * client connection type and current protocol version, so all six services target the same kind
   * of peer.
   */
  private <C> OneWayServiceLocator.OneWayServiceReference<C> createServiceReference(
      OneWayServiceDefinition<C> serviceDefinition) {

    return
        serviceLocator
            .obtainOneWayService(
                serviceDefinition,
                SingletonMessageCache::new)
            .referenceFor(
                ConnectionTypeProvider.clientType(),
                ProtocolVersion.CURRENT_VERSION);
  }

  /**
   * One instance per client session, with every collaborator fixed at construction; each callback
   * does nothing but encode and forward.
   */
  @MultiplexerOnly
  private static final class ReplicationStreamImpl implements MultiplexerReplicationStream {
    private final OneWayServiceLocator.OneWayServiceReference<PartitionEvent> partitionEventService;
    private final OneWayServiceLocator.OneWayServiceReference<TopicSpecificationInfo> topicAddedService;
    private final OneWayServiceLocator.OneWayServiceReference<TopicAddedWithValue> topicAddedWithValueService;
    private final OneWayServiceLocator.OneWayServiceReference<TopicRemoved> topicRemovedService;
    private final OneWayServiceLocator.OneWayServiceReference<SerialisedObject> serialisedObjectService;
    private final OneWayServiceLocator.OneWayServiceReference<SerialisedKey> removeSerialisedObjectService;
    /**
     * The single recipient of every message this stream produces.
     */
    private final RecipientMultiplexerState client;
    /**
     * Used only by onTopicUpdate; the other events are encoded by their service references.
     */
    private final TopicMessageFormat updateFormat;

    ReplicationStreamImpl(
        OneWayServiceLocator.OneWayServiceReference<PartitionEvent> partitionEventService,
        OneWayServiceLocator.OneWayServiceReference<TopicSpecificationInfo> topicAddedService,
        OneWayServiceLocator.OneWayServiceReference<TopicAddedWithValue> topicAddedWithValueService,
        OneWayServiceLocator.OneWayServiceReference<TopicRemoved> topicRemovedService,
        OneWayServiceLocator.OneWayServiceReference<SerialisedObject> serialisedObjectService,
        OneWayServiceLocator.OneWayServiceReference<SerialisedKey> removeSerialisedObjectService,
        RecipientMultiplexerState client,
        TopicMessageFormat updateFormat) {

      this.partitionEventService = partitionEventService;
      this.topicAddedService = topicAddedService;
      this.topicAddedWithValueService = topicAddedWithValueService;
      this.topicRemovedService = topicRemovedService;
      this.serialisedObjectService = serialisedObjectService;
      this.removeSerialisedObjectService = removeSerialisedObjectService;
      this.client = client;
      this.updateFormat = updateFormat;
    }

    @Override
    public void onPartitionEvent(ServerMultiplexerState multiplexer, PartitionEvent partitionEvent) {
      // Partition events are always sent with IN_ORDER priority, whereas topic added and removed
      // events carry the priority of the topic itself.
      partitionEventService.sendOneWay(
          m -> sendMessage(multiplexer, m),
          partitionEvent,
          MessagePriority.IN_ORDER);
    }

    @Override
    public void onTopicAdded(
        ServerMultiplexerState multiplexer,
        TopicSpecificationInfo topicSpecification,
        InternalTopicSpecification.TopicPriority topicPriority) {

      // Topic added without an initial value goes through the specification service; the overload
      // below covers the case where a value is present.
      topicAddedService.sendOneWay(
          m -> sendMessage(multiplexer, m),
          topicSpecification,
          topicPriority);
    }

    @Override
    public void onTopicAdded(
        ServerMultiplexerState multiplexer,
        TopicAddedWithValue topicWithValue,
        InternalTopicSpecification.TopicPriority topicPriority) {

      topicAddedWithValueService.sendOneWay(
          m -> sendMessage(multiplexer, m),
          topicWithValue,
          topicPriority);
    }

    @Override
    public void onTopicUpdate(ServerMultiplexerState multiplexer, TopicMessageSource update) {
      // The update source builds the message in the format chosen when the session started, so a
      // stream created while compression was enabled keeps sending compressed updates.
      sendMessage(multiplexer, update.messageFor(updateFormat));
    }

    @Override
    public void onTopicRemoved(
        ServerMultiplexerState multiplexer,
        TopicRemoved removedTopic,
        InternalTopicSpecification.TopicPriority topicPriority) {

      topicRemovedService.sendOneWay(
          m -> sendMessage(multiplexer, m),
          removedTopic,
          topicPriority);
    }

    @Override
    public void onSerialisedObject(ServerMultiplexerState multiplexer, SerialisedObject serialisedObject) {
      // No priority is passed for serialised objects, unlike topic events, so the service
      // reference applies its own handling.
      serialisedObjectService.sendOneWay(
          m -> sendMessage(multiplexer, m),
          serialisedObject);
    }

    @Override
    public void onRemoveSerialisedObject(ServerMultiplexerState multiplexer, SerialisedKey removeSerialisedObject) {
      // Removal is sent as a key only, through its own service, so the receiver can tell it apart
      // from an object being sent.
      removeSerialisedObjectService.sendOneWay(
          m -> sendMessage(multiplexer, m),
          removeSerialisedObject);
    }

    /**
     * Every send path in this stream ends here, so each message reaches only the client this
     * stream was created for, using the multiplexer passed to the callback.
     */
    private void sendMessage(MultiplexerState multiplexer, Message message) {
      client.sendMessage(multiplexer, message);
    }
  }

}
