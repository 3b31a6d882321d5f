package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.PublishingTopicData;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.paging.PagedTopicData;
import com.dortaria.diffusion.api.data.routing.RoutingTopicData;
import com.dortaria.diffusion.api.message.AttachableTopicMessage;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.statistics.TopicStatistics;

import java.util.List;

/**
 * A Topic is a named node in the topic tree.
 */
public interface Topic extends TopicTreeNode {

    /**
     * The default time to wait for an internal lock before an exception is thrown.
     */
    long DEFAULT_LOCK_TIMEOUT = 5000; // 5 seconds.

    /**
     * @return the name of this Topic.
     */
    String getName();

    /**
     * @return the Topic definition.
     */
    TopicDefinition getDefinition();

    /**
     * @return this Topic's creation time in milliseconds.
     */
    long getCreationTimeMillis();

    /**
     * @return the TopicProvider for this Topic.
     */
    TopicProvider getTopicProvider();

    /**
     * Narrows the TopicTreeNode method's return type to Topic, so callers holding a Topic get a
     * Topic back without a cast.
     */
    @Override
    Topic addTopic(String topicName) throws TopicInvalidException;

    /**
     * Also narrows the return type to Topic. Unlike the single-argument form, this one may throw
     * APIException as well as TopicInvalidException.
     */
    @Override
    Topic addTopic(String topicName, TopicData topicData) throws TopicInvalidException, APIException;

    Topic addTopic(String topicName, TopicDefinition definition) throws TopicInvalidException, APIException;

    /**
     * @return the data type of this Topic.
     */
    TopicDataType getDataType();

    /**
     * @return true if this Topic has data.
     */
    boolean hasData();

    /**
     * @return a view of the actual data.
     */
    TopicData getData();

    /**
     * @return true if this Topic has PublishingTopicData.
     */
    boolean hasPublishingData();

    /**
     * @return the PublishingTopicData of the Topic.
     */
    PublishingTopicData getPublishingData();

    /**
     * @return true if this Topic has RoutingTopicData.
     */
    boolean hasRoutingData();

    /**
     * @return the RoutingTopicData of the Topic.
     */
    RoutingTopicData getRoutingData();

    /**
     * @return true if this Topic has command data.
     */
    boolean hasCommandData();

    /**
     * @return true if this is a paged Topic.
     */
    boolean hasPagedData();

    /**
     * @return the PagedTopicData of the Topic.
     */
    PagedTopicData getPagedData();

    /**
     * Set a reference on this Topic (perhaps for internal application purposes).
     *
     * @param topicReference a string that identifies this Topic.
     */
    void setReference(String topicReference);

    /**
     * @return the reference set on this Topic, if any.
     */
    String getReference();

    /**
     * Attach an object to this Topic (perhaps for internal application purposes).
     *
     * @param attach an object to attach.
     * @return the previous attachment.
     */
    Object attach(Object attach);

    /**
     * @return the current object attached to this Topic, if any.
     */
    Object attachment();

    /**
     * @return the current number of subscribers on this Topic.
     */
    int getCurrentNumberOfSubscribers();

    /**
     * @return true if there are subscribers on this Topic.
     */
    boolean hasSubscribers();

    /**
     * @return statistics about the Topic.
     */
    TopicStatistics getStatistics();

    /**
     * @return the status of the Topic.
     */
    TopicStatus getStatus();

    /**
     * @return the default number of messages to queue for a client's delta stream.
     */
    int getDefaultDeltaMessageCapacity();

    /**
     * Set the default number of messages to queue for a client's delta stream for this Topic.
     *
     * @param count the number of messages to queue for subscribers.
     * @throws APIException
     */
    void setDefaultDeltaMessageCapacity(int count) throws APIException;

    /**
     * @return the default number of messages to queue for a client's load stream.
     */
    int getDefaultLoadMessageCapacity();

    /**
     * Set the default number of messages to queue for a client's load stream for this Topic.
     *
     * @param count the number of messages to queue for subscribers.
     * @throws APIException
     */
    void setDefaultLoadMessageCapacity(int count) throws APIException;

    /**
     * Create a TopicMessage for publication as a load message.
     *
     * @see #createLoadMessage(int)
     * @throws MessageException
     */
    TopicMessage createLoadMessage() throws MessageException;

    /**
     * Create a TopicMessage for publication as a load message.
     *
     * @param stateSize the initial size for the message.
     * @throws MessageException
     */
    TopicMessage createLoadMessage(int stateSize) throws MessageException;

    /**
     * Create a TopicMessage for publication as a delta message.
     *
     * @see #createDeltaMessage(int)
     *
     * @throws MessageException
     */
    TopicMessage createDeltaMessage() throws MessageException;


    /**
     * Like {@link #createDeltaMessage()} but with the given initial size.
     *
     * @throws MessageException
     */
    TopicMessage createDeltaMessage(int stateSize) throws MessageException;

    /**
     * Create an AttachableTopicMessage for publication as a delta message.
     *
     * @see #createDeltaMessage(int, Object)
     *
     * @throws MessageException
     */
    AttachableTopicMessage createDeltaMessage(Object attachment) throws MessageException;

    /**
     * Like {@link #createDeltaMessage(Object)} but with the given initial size.
     *
     * @param stateSize the initial size for the message.
     * @throws MessageException
     */
    AttachableTopicMessage createDeltaMessage(int stateSize, Object attachment) throws MessageException;

    /**
     * Publish a message on this Topic.
     *
     * @param message to send to subscribers.
     * @throws APIException
     */
    void publishMessage(TopicMessage message) throws APIException;

    /**
     * Publish this message to only one TopicClient and not to the rest of the Topic subscribers.
     * @see #publishMessage(TopicMessage)
     *
     * @param message to send.
     * @param client the client to send to.
     * @throws APIException
     */
    void publishExclusiveMessage(TopicMessage message, TopicClient client) throws APIException;

    /**
     * Publish a message on this Topic with the given priority.
     *
     * @param message to send to subscribers.
     * @param priority of the message.
     * @throws APIException
     */
    void publishMessage(TopicMessage message, MessagePriority priority) throws APIException;

    /**
     * Publish a delta message made of the given field values.
     *
     * @param fields the delta field values.
     * @throws APIException
     */
    void publishDeltaMessage(String... fields) throws APIException;

    /**
     * Like {@link #publishDeltaMessage(String...)} but for a delta message of Record style.
     * @see #publishDeltaMessage(String...)
     *
     * @param records with indices and fields set.
     * @throws APIException
     */
    void publishDeltaMessage(Record... records) throws APIException;

    /**
     * Like {@link #publishExclusiveMessage(TopicMessage, TopicClient)} but with a priority.
     * @see #publishMessage(TopicMessage, MessagePriority)
     *
     * @param message
     * @param client
     * @param priority
     * @throws APIException
     */
    void publishExclusiveMessage(TopicMessage message, TopicClient client, MessagePriority priority) throws APIException;

    /**
     * @return the TopicClients currently subscribed to this Topic
     */
    List<TopicClient> getClients();

    /**
     * Subscribe a client to this {@link Topic}.
     *
     * @param client the {@link TopicClient} to subscribe
     * @throws APIException
     */
    void subscribe(TopicClient client) throws APIException;

    /**
     * @return the handler that will manage subscriptions to this Topic.
     */
    TopicSubscriptionHandler getSubscriptionHandler();

    /**
     * @deprecated
     * @return the handler that will manage fetches from this Topic.
     */
    @Deprecated
    TopicFetchHandler getFetchHandler();

    /**
     * Set whether subscription requests are allowed on this topic.
     *
     * @param allow - if set to false will disallow any subscription requests.
     *
     */
    void subscribeClients(boolean allow);

    /**
     * If true, then will remove a Topic automatically when the last subscriber leaves it.
     *
     * @param tidy true to enable tidy on unsubscribe.
     */
    void setTidyOnUnsubscribe(boolean tidy);

    /**
     * @return true if this Topic has been marked to tidy topic after last subscriber unsubscribes.
     */
    boolean tidyOnUnsubscribe();

    /**
     * Set the level of introspection.
     *
     * @param mask the introspection mask.
     */
    void setIntrospectionMask(byte mask);

    /**
     * @return the current introspection mask set.
     */
    byte getIntrospectionMask();

    /**
     * @return true if this Topic can be locked.
     */
    boolean isLockable();

    /**
     * Lock for operations on this topic.
     *
     * @throws TimeoutException if the lock could not be obtained within {@link #getLockTimeout()} milliseconds.
     */
    void lock() throws TimeoutException;

    /**
     * Unlock operations on this topic.
     */
    void unlock();

    /**
     * @return true if the current thread has {@link #lock() locked} this Topic.
     */
    boolean isLockedByCurrentThread();

    /**
     * Set the time to wait for a {@link #lock()} operation to succeed before a timeout exception is thrown.
     *
     * @param timeoutMillis
     * @throws APIException
     */
    void setLockTimeout(long timeoutMillis) throws APIException;

    /**
     * Get the time set for a {@link #lock()} operation to timeout with an exception before succeeding.
     *
     * @return the timeout as set by {@link #setLockTimeout(long)}
     */
    long getLockTimeout();

    /**
     * @return the root of this Topic's TopicTree.
     */
    Topic getRootTopic();

    /**
     * @return true if this Topic is an alias for another Topic.
     */
    boolean isTopicAliasing();

    /**
     * Start collecting statistics.
     */
    void startStatistics();

    /**
     * Stop collecting statistics.
     */
    void stopStatistics();

    /**
     * @return true if statistics are being collected.
     */
    boolean isStatisticsEnabled();
}
