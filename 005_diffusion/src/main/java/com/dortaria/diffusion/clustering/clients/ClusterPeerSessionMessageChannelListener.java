/*
 * Handles inbound traffic and channel closure for one cluster peer session. Each message is
 * dispatched by its type: service messages go to the service handler, topic messages go to the
 * session's replication stream routing, a close request ends the session, and anything else closes
 * it as a parsing error. Service and topic messages are acted on only while the lifecycle reports
 * connected. When the channel closes, the lifecycle is closed, the multiplexer client is
 * unregistered and the cause is reported, in that order, off the multiplexer thread.
 */
package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.v4.adapters.ServiceMessageHandler;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * {@link MessageChannelListener} instance that dispatches messages to
 * multiple handlers implementing the reactions to receiving protocol messages
 * on a cluster peer session.
 *
 */
final class ClusterPeerSessionMessageChannelListener
    implements MessageChannelListener {

  private static final Logger LOG =
      I18nLogger.getLogger(ClusterPeerSessionMessageChannelListener.class);

  /**
   * Shared by every instance, so each listener gets the next value (0, 1, 2, ...) as its affinity
   * key.
   */
  private static final AtomicInteger INBOUND_THREAD_AFFINITY_KEY_GENERATOR =
      new AtomicInteger();

  private final ClusterPeerSessionLifecycle lifecycle;
  private final ClusterPeerSession client;
  private final ServiceMessageHandler<ClusterPeerSession> serviceAdapter;
  private final ClusterPeerSessionMultiplexerClient multiplexerClient;
  private final Consumer<Throwable> onCloseCompleted;
  /**
   * Boxed once in the constructor, so inboundThreadAffinityKey returns the same object on every
   * call.
   */
  private final Integer threadAffinityKey;

  /**
   * Constructor.
   *
   * @param lifecycle The lifecycle of the associated client session
   * @param client The associated client session
   * @param serviceAdapter Callback for processing received {@link
   * ServiceMessage}s
   * @param multiplexerClient The multiplexer client this message channel is
   * registered with
   * @param onCloseCompleted Callback to notify once the message channel is
   * closed
   */
  ClusterPeerSessionMessageChannelListener(
      ClusterPeerSessionLifecycle lifecycle,
      ClusterPeerSession client,
      ServiceMessageHandler<ClusterPeerSession> serviceAdapter,
      ClusterPeerSessionMultiplexerClient multiplexerClient,
      Consumer<Throwable> onCloseCompleted) {

    this.lifecycle = lifecycle;
    this.client = client;
    this.serviceAdapter = serviceAdapter;
    this.multiplexerClient = multiplexerClient;
    this.onCloseCompleted = onCloseCompleted;
    this.threadAffinityKey =
        INBOUND_THREAD_AFFINITY_KEY_GENERATOR.getAndIncrement();
  }

  @Override
  public void messageReceived(Message message) {
    if (message instanceof ServiceMessage) {
      final ServiceMessage serviceMessage = (ServiceMessage) message;
      try {
        // Service messages arriving before the lifecycle opens or after it closes are dropped
        // without a log entry.
        if (lifecycle.isConnected()) {
          serviceAdapter.handleServiceMessage(
              client, multiplexerClient, serviceMessage);
        }
      }
      catch (final ParseMessageException e) {
        // Closing through the session rather than the lifecycle means the session's
        // close-initiated callback runs if this call is the one that closes it.
        LOG.error("CLUSTERING_MESSAGE_PARSING_ERROR", client, message, e);
        client.close(ClusterPeerSession.CloseReason.MESSAGE_PARSING_ERROR);
      }
    }
    else if (message instanceof ClientTopicMessage) {
      final ClientTopicMessage topicMessage = (ClientTopicMessage) message;
      // Topic messages follow the same rule as service messages: they are ignored unless the
      // lifecycle is connected.
      if (lifecycle.isConnected()) {
        client.getReplicationStreamRouting().onTopicMessage(
            client,
            topicMessage
        );
      }
    }
    else if (message instanceof CloseRequestMessage) {
      LOG.debug("Received close request from {}", client);
      // Closes the lifecycle directly, so the session's close-initiated callback is not run. The
      // channel is therefore closed and unregistered here instead.
      lifecycle.close(client, ClusterPeerSession.CloseReason.SERVER_REMOVED_FROM_CLUSTER);
      multiplexerClient.closeMessageChannelAndUnregister(() -> {
        // Do nothing
      });
    }
    else {
      // Any other message type is treated as unparseable and closes the session.
      LOG.error("CLUSTERING_MESSAGE_PARSING_ERROR", client, message);
      client.close(ClusterPeerSession.CloseReason.MESSAGE_PARSING_ERROR);
    }
  }

  @Override
  public void updateInboundStatistics(
      int messageCount, int billedMessageCount, int bytesReceived) {
  }

  @Override
  public void messageSendComplete(
      MultiplexerState state,
      SendResult result,
      int messageCount,
      int billedMessageCount,
      int bytesWritten,
      long startTime) {

  }


  @Override
  public void messageChannelClosed(MessageChannel messageChannel, MessageChannelClosedReason reason,
      Throwable cause) {
    // Checked only when assertions are enabled.
    assert MessageChannelClosedReason.SESSION_UNKNOWN_TO_SERVER != reason;

    // Ordering matters: the lifecycle is closed and its conversations discarded before the client
    // is unregistered and the completion callback sees the cause. If the session is already
    // closed, the converted reason is ignored.
    multiplexerClient.dispatchInNonMultiplexerThread(() -> {
      lifecycle.close(client, convertCloseReason(reason));
      multiplexerClient.unregister();
      onCloseCompleted.accept(cause);
    });
  }

  /**
   * Convert a {@link MessageChannelClosedReason} to a {@link
   * ClusterPeerSession.CloseReason}.
   *
   * @param reason close reason to convert
   * @return converted close reason
   */
  private static ClusterPeerSession.CloseReason convertCloseReason(
      MessageChannelClosedReason reason) {

    // For example, LOCAL_CLOSE_REQUESTED maps to SERVER_REMOVED_FROM_CLUSTER, while any reason not
    // listed, such as SESSION_UNKNOWN_TO_SERVER, maps to CONNECTION_LOST.
    switch (reason) {
    case REMOTE_CLOSE_REQUESTED:
    case LOCAL_CLOSE_REQUESTED:
      return ClusterPeerSession.CloseReason.SERVER_REMOVED_FROM_CLUSTER;
    default:
      return ClusterPeerSession.CloseReason.CONNECTION_LOST;
    }
  }

  @Override
  public Object inboundThreadAffinityKey() {
    return threadAffinityKey;
  }
}
