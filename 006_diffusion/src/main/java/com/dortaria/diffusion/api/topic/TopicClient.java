package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientConnection;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.List;

/**
 * A topic client represents a client that is currently connected to the server.
 */
public interface TopicClient extends ClientConnection, MessageSource {

    /**
     * Queue a message for delivery to this client.
     *
     * @param message to be delivered
     * @return whether the message was sent
     * @throws APIException
     */
    boolean send(TopicMessage message) throws APIException;

    /**
     * Send a fetch reply to this client.
     *
     * @param batchedMessage the message containing all of the values as requested
     * @param fields list of field names in the batched message
     * @return whether the reply was sent
     */
    boolean sendFetchReply(TopicMessage batchedMessage, List<String> fields) throws APIException;

    /**
     * Acknowledge a message for this client.
     *
     * @param message TopicMessage to acknowledge
     * @return whether the message was acknowledged
     * @throws APIException
     */
    boolean acknowledge(TopicMessage message) throws APIException;

    /**
     * Subscribe the client to a Topic.
     *
     * @param topic the Topic to subscribe to
     * @param loading true if the last value should be sent to the client.
     * @return true if the subscription succeeded
     */
    boolean subscribe(Topic topic, boolean loading);

    /**
     * Subscribe the client to the set of {@link TopicSelector}s in the
     * {@link TopicSet}, and return a list of the {@link Topic}s actually
     * subscribed to.
     *
     * @param topics The {@link TopicSet} specifying the Topics
     * @param loading Whether the server should send the current subscribed value
     * @return a List of the {@link Topic}s actually subscribed.
     */
    List<Topic> subscribe(TopicSet topics, boolean loading);

    /**
     * Remove any previous subscription on the given {@link Topic}.
     *
     * @param topic the Topic to unsubscribe from
     * @return true if the client was subscribed to the topic before
     */
    boolean unsubscribe(Topic topic);

    /**
     * Remove any previous subscriptions for the given {@link TopicSet}.
     *
     * @param topics
     * @return a List of the {@link Topic}s actually unsubscribed.
     */
    List<Topic> unsubscribe(TopicSet topics);

    /**
     * @return the {@link Topic}s to which the client is subscribed.
     */
    List<Topic> getTopics();

    /**
     * @param topic
     * @return true if the client is currently subscribed to this Topic
     */
    boolean isSubscribed(Topic topic);

    /**
     * Determine whether a client's selectors cover a topic.
     *
     * @param topic the Topic to test coverage on
     * @return {@code true} if it is covered by the topic selectors
     */
    boolean selectsTopic(Topic topic);

    /**
     * Removes this client from its client groups.
     */
    void removeFromClientGroups();

    /**
     * Set a reference on this TopicClient, perhaps to help application management of clients.
     *
     * @param reference a string that identifies this client.
     */
    void setReference(String reference);

    /**
     * @return the reference set on this client, if any.
     */
    String getReference();

    /**
     * Attach an object to this TopicClient.
     *
     * @param attachment an object to attach.
     * @return the previous attachment.
     */
    Object attach(Object attachment);

    /**
     * @return the current object attached to this TopicClient, if any.
     */
    Object attachment();

    /**
     * @return the current Credentials (if any) associated with the client.
     */
    Credentials getCredentials();
}
