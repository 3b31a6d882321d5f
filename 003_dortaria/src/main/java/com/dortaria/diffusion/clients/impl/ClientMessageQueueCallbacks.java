/*
 * Connects one client's outbound message queue to the rest of the server. It reports threshold
 * crossings, decides whether a message needing acknowledgement may be queued, builds
 * fragmented-message senders and names the queue's owner. Each callback reaches the server through
 * the wrapped client's ClientContext. A threshold crossing is reported twice, in order: first as a
 * QueueEvent command to the control service, then as a ClientQueueThresholdEvent to server
 * listeners.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.topic.BasePublisherAware;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.control.client.MessageQueuePolicyImpl;
import com.dortaria.diffusion.command.commands.control.client.QueueEvent;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.message.FragmentedMessageSender;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.publisher.events.ClientQueueThresholdEvent;
import com.dortaria.diffusion.queues.OutboundMessageQueue;
import com.dortaria.diffusion.queues.throttling.Throttler;

import java.util.Collections;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callbacks to be notified about client message queue events.
 */
@Immutable
final class ClientMessageQueueCallbacks
    implements OutboundMessageQueue.Callbacks {

    private static final Logger LOG = LoggerFactory.getLogger(ClientMessageQueueCallbacks.class);

    /**
     * Source of every collaborator used here: its ClientContext supplies the services, and its ID
     * and session ID label the queue and its events.
     */
    private final ClientPackageInterface client;

    /**
     * @param client the client
     */
    ClientMessageQueueCallbacks(ClientPackageInterface client) {
        this.client = client;
    }

    /**
     * The false flag passed to ClientQueueThresholdEvent marks the lower threshold. The server
     * event is built only when client listeners exist.
     */
    @Override
    public void notifyLowerThreshold(int threshold) {
        notifyQueueEvent(QueueEvent.LOWER_THRESHOLD_CROSSED);

        final ServerEventManager serverEventManager = client.getClientContext().getServerEventManager();
        if (serverEventManager.hasClientListeners()) {
            serverEventManager.notify(
                new ClientQueueThresholdEvent(
                    client,
                    false,
                    threshold));
        }
    }

    /**
     * Same sequence as the lower threshold, but with the flag set to true to mark the upper
     * threshold.
     */
    @Override
    public void notifyUpperThreshold(int threshold) {
        notifyQueueEvent(QueueEvent.UPPER_THRESHOLD_CROSSED);

        final ServerEventManager serverEventManager = client.getClientContext().getServerEventManager();
        if (serverEventManager.hasClientListeners()) {
            serverEventManager.notify(
                new ClientQueueThresholdEvent(
                    client,
                    true,
                    threshold));
        }
    }

    @Override
    public boolean topicMessageQueueCheck(TopicMessage topicMessage) {
        // Only messages that require an acknowledgement are checked; all others are accepted at
        // once. If the ack manager refuses to track the ack ID for this client, the message is
        // rejected.
        if (topicMessage.isAckRequired()) {
            final ClientContext clientContext = client.getClientContext();
            if (!clientContext.getClientAckManager().queueAck(topicMessage.getAckId(), client)) {
                Topic topic = clientContext.getTopicTree().getTopic(topicMessage.getTopicName());
                // Only topics that expose a publisher can be told about the failure. For any other
                // topic the message is still rejected, with no notification.
                if (topic instanceof BasePublisherAware) {
                    Publisher publisher = ((BasePublisherAware) topic).getPublisher();
                    publisher.messageNotAcknowledged(
                        topicMessage,
                        Collections.singletonList(client));
                }

                return false;
            }
        }
        // True lets the queue accept the message.
        return true;
    }

    /**
     * Delegates to the context's factory so that the sender is bound to this client.
     */
    @Override
    public FragmentedMessageSender createFragmentedMessageSender(
        TopicMessageImpl message,
        MessagePriority priority) {

        return client.getClientContext()
            .getFragmentedSenderFactory()
            .create(message, priority, client);
    }

    @Override
    public String getOwner() {
        return client.getClientID();
    }

    /**
     * Inform all interested parties that an event has occurred in the outbound queue.
     *
     * @param eventType the type of event
     */
    public void notifyQueueEvent(QueueEvent eventType) {
        // Event happened - send it to whoever is interested
        final ServiceReference<QueueEventRequest, Void> handler = client.getClientContext()
            .getQueueEventControlService(client);

        // With no queue event service available for this client, the event is logged at debug
        // level and dropped.
        if (handler == null) {
            LOG.debug("No queue event handler registered - {} {}", client, eventType);
            return;
        }

        // The request carries the event type, the session ID and the client's current queue
        // policy. A response is ignored, and a failure is only logged at info level, so the caller
        // never waits on or sees the outcome.
        handler.sendCommand(
            new QueueEventRequest(eventType, this.client.getSessionId(), createMessageQueuePolicy(client)),
            new ReferenceCallback<Void>() {

                @Override
                public void onResponse(Void response) {
                    // Do nothing
                }

                @Override
                public void onFailure() {
                    if (LOG.isInfoEnabled()) {
                        LOG.info(
                            I18nUtils.getText("CLIENTS_QEH_CONTROL_NO_CONTROLLER_AVAILABLE"),
                            eventType,
                            ClientMessageQueueCallbacks.this.client);
                    }
                }
            });
    }

    /**
     * A throttler takes precedence over conflation. A throttled client reports a throttled policy
     * with the throttler's type and limit. Without a throttler, a conflating client reports a
     * conflated policy and any other client reports an unconstrained one.
     */
    private static MessageQueuePolicy createMessageQueuePolicy(
        InternalClient client) {
        final Throttler throttler = client.getThrottler();

        if (throttler == null) {
            if (client.isConflating()) {
                return MessageQueuePolicyImpl.conflated();
            }
            else {
                return MessageQueuePolicyImpl.unconstrained();
            }
        }
        else {
            return MessageQueuePolicyImpl.createThrottled(
                throttler.getThrottlerType(),
                throttler.getLimit());
        }
    }
}
