/*
 * Delivers a message from the requesting session to another client, named by session ID, on a
 * topic named by path. The recipient is looked up in ClientSessions and the topic in TopicTree, in
 * that order. If either is missing, the request is answered with null and nothing is sent. A
 * recipient with a peer session gets the request forwarded to that peer as a send command.
 * Otherwise a delta message built from the topic is queued directly on the client. The sender's
 * callback is answered without waiting for delivery, so the outcome of a send only reaches the
 * debug log.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.commands.control.client.ClientSendRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.services.definition.StandardServices;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to send message to a client.
 */
public class ClientSendService
        implements CommandService<ClientSendRequest, Void, ClientSession> {

    private static final Logger LOG =
            LoggerFactory.getLogger(ClientSendService.class);

    /** Client sessions. */
    private final ClientSessions clientSessions;

    /**
     * Topic Tree.
     */
    private final TopicTree topics;


    /**
     * Constructor.
     *
     * @param clientSessions to resolve SessionId
     * @param topics         to resolve topic path
     */
    public ClientSendService(
            ClientSessions clientSessions,
            TopicTree topics) {
        // Both collaborators are kept for the life of the service and used on every request; the
        // constructor stores them without checking them.
        this.clientSessions = clientSessions;
        this.topics = topics;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Methods on a ClientSession should not block in any manner as these
     * will be executed on a client thread - blocking a client thread has a
     * significant performance impact, and is strongly discouraged.
     */
    @Override
    public void onRequest(
            final ClientSession sender,
            final ClientSendRequest request,
            final ServiceCallback<Void> callback) {

        // The path is read first but is only resolved after the recipient is known, so an unknown
        // recipient is reported even when the topic is also unknown.
        final String topicPath = request.getTopicPath();

        // Resolve Session ID to client
        final InternalClient client =
                clientSessions.getClient(request.getSession());
        // When the recipient is unknown, the method responds and returns without sending. The
        // unknown-topic check below does the same, so the sender gets a reply on either path.
        if (client == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} : Could not send message from {} to {} as "
                                + "recipient does not exist", this, sender,
                        request.getSession());
            }
            callback.respond(null);
            return;
        }

        // A null result means no topic exists at that path. The topic is needed only for the
        // direct-to-client branch, but it is checked for both branches.
        final Topic topic = topics.getTopic(topicPath);
        if (topic == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} : Could not send message from {} to {} as Topic "
                        + "{} does not exist", this, sender, client, topicPath);
            }
            callback.respond(null);
            return;
        }

        // Resolve the PeerSession if present: if not then send the message
        // to the client
        final PeerSession peer = client.getPeerSession();

        // The peer check picks the route. With no peer, the server holds the client and can queue
        // to it directly. With a peer, the original request is relayed and the topic object found
        // above is not used.
        if (peer == null) {
            sendToClient(sender, client, request, topic);
        } else {
            sendToPeer(sender, peer, request);
        }

        // Send an immediate null response
        callback.respond(null);
    }

    private void sendToPeer(
            final ClientSession sender,
            final PeerSession peer,
            final ClientSendRequest request) {
        // Uses the peer's service locator to get the standard SEND service, then sends the request
        // rebuilt as a plain send request. The reply comes back asynchronously through the
        // callback. By then onRequest has already answered the sender, so a peer failure is only
        // logged.
        peer.getServiceLocator()
                .obtainService(StandardServices.SEND)
                .sendCommand(request.asSendRequest(), new ReferenceCallback<Void>() {
                    // Runs when the peer acknowledges the send; only logs at debug level.
                    @Override
                    public void onResponse(Void response) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("{} : Message from {} to {} on "
                                            + "Topic {} sent succesfully.",
                                    this,
                                    sender,
                                    peer,
                                    request.getTopicPath());
                        }
                    }

                    // Runs when the peer send fails; this too is only logged, because the sender
                    // has already been answered.
                    @Override
                    public void onFailure() {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("{} : Failed to send message from {} to "
                                            + "{} on Topic {}.",
                                    this,
                                    sender,
                                    peer,
                                    request.getTopicPath());
                        }
                    }
                });
    }

    /**
     * Builds and queues a message for a client held on this server. The request's priority is
     * mapped to the MessagePriority constant of the same name through Enum.valueOf, which throws
     * IllegalArgumentException if no constant has that name.
     */
    private void sendToClient(
            final ClientSession sender,
            final InternalClient client,
            final ClientSendRequest request, Topic topic) {

        final SendOptions options = request.getSendOptions();
        final List<String> headers = options.getHeaders().asList();
        final MessagePriority priority =
                MessagePriority.valueOf(options.getPriority().name());

        try {
            final TopicMessage message = topic.createDeltaMessage();
            // Headers are set only when at least one is present, so an empty header list leaves
            // the message with none.
            if (!headers.isEmpty()) {
                message.setHeaders(headers);
            }

            // The request content is written into the message as raw bytes after the headers are
            // set.
            message.put(request.getContent().toBytes());

            // A false result means the client did not accept the message; it is logged at debug
            // and does not change the response sent to the sender.
            final boolean success = client.send(message, priority);

            if (success) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("{} : Message from {} to {} on Topic {} sent "
                                    + "succesfully.", this, sender, client,
                            topic.getName());
                }
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("{} : Failed to send message from {} to {} on "
                            + "Topic {}.", this, sender, client,
                            topic.getName());
                }
            }
        } catch (APIException e) {
            // An APIException from creating or filling the message is rethrown unchecked. It
            // leaves onRequest before the final callback.respond, so in that case the sender gets
            // no null response from this method.
            throw new IllegalArgumentException(
                    "Unable to create Topic Message", e);
        }
    }

    @Override
    public String toString() {
        // The simple class name is what "this" prints as in this service's log lines.
        return getClass().getSimpleName();
    }
}
