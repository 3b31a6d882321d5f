package com.dortaria.diffusion.api.data;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicClient;

/**
 * Topic data that can be updated and published to subscribers.
 */
public interface PublishingTopicData extends TopicData, TopicDataWithMetadata
{
    /**
     * Set headers that are to be used to generate load messages.
     * 
     * @param headers list of headers to set
     * @throws APIException headers not allowed
     */
    void setLoadHeaders(String... headers) throws APIException;

    /**
     * Get the headers that are used when generating load messages.
     * 
     * @return Headers set
     */
    String[] getLoadHeaders();

    /**
     * Set whether load messages require acknowledgement.
     * 
     * @param loadAckRequired whether load ack is required
     * @throws APIException if the setting is not allowed
     */
    void setLoadAckRequired(boolean loadAckRequired) throws APIException;

    /**
     * Returns whether load messages require acknowledgement.
     * 
     * @return Whether load ack is required
     */
    boolean isLoadAckRequired();

    /**
     * Set whether delta messages require acknowledgement.
     * 
     * @param deltaAckRequired whether delta ack is required
     * @throws APIException if the setting is not allowed
     */
    void setDeltaAckRequired(boolean deltaAckRequired) throws APIException;

    /**
     * Returns whether delta messages require acknowledgement.
     * 
     * @return Whether delta ack is required
     */
    boolean isDeltaAckRequired();

    /**
     * Returns the load message.
     * 
     * @return the load message
     * @throws APIException if error in encoding message
     * 
     * @see #setLoadHeaders(String...)
     */
    @Override
    TopicMessage getLoadMessage() throws APIException;

    /**
     * Update the topic data with the given message.
     * 
     * @param message message to update with
     * @return the result of the update
     * @throws APIException if error in processing message
     */
    boolean update(TopicMessage message) throws APIException;

    /**
     * Update the topic data and publish the changes to subscribers.
     * 
     * @param message message to update with
     * @return the result of the update
     * @throws TimeoutException if the operation timed out
     * @throws APIException if error in processing message
     */
    boolean updateAndPublish(TopicMessage message) throws TimeoutException, APIException;

    /**
     * Update the topic data and publish the changes to subscribers with the given priority.
     * 
     * @param message message to update with
     * @param priority priority of the published message
     * @return the result of the update
     * @throws TimeoutException if the operation timed out
     * @throws APIException if error in processing message
     */
    boolean updateAndPublish(TopicMessage message, MessagePriority priority) throws TimeoutException,
            APIException;

    /**
     * Generates a delta message.
     * 
     * @param headers Headers to use when generating the delta message.
     * @return the generated delta message
     * @throws APIException if error in encoding message
     */
    TopicMessage generateDeltaMessage(String... headers) throws APIException;

    /**
     * Generates a delta message that requires acknowledgement.
     * 
     * @param headers Headers to use when generating the delta message.
     * @return the generated delta message
     * @throws APIException if error in encoding message
     */
    TopicMessage generateAckDeltaMessage(String... headers) throws APIException;

    /**
     * Determine whether the topic data has changes.
     * 
     * @return Whether there are changes
     */
    boolean hasChanges();

    /**
     * Publish the given message to subscribers.
     * 
     * @param message message to publish
     * @throws APIException if error in publishing message
     */
    void publishMessage(TopicMessage message) throws APIException;

    /**
     * Publish the given message to subscribers with the given priority.
     * 
     * @param message message to publish
     * @param priority priority of the message
     * @throws APIException if error in publishing message
     */
    void publishMessage(TopicMessage message, MessagePriority priority) throws APIException;

    /**
     * Publish the given message to all subscribers except the given client.
     * 
     * @param message message to publish
     * @param client client to exclude
     * @throws APIException if error in publishing message
     */
    void publishExclusiveMessage(TopicMessage message, TopicClient client) throws APIException;

    /**
     * Publish the given message to all subscribers except the given client, with the given priority.
     * 
     * @param message message to publish
     * @param client client to exclude
     * @param priority priority of the message
     * @throws APIException if error in publishing message
     */
    void publishExclusiveMessage(TopicMessage message, TopicClient client, MessagePriority priority)
            throws APIException;

    /**
     * Determine if this topic is a slave
     * 
     * @return true if this is a slave
     */
    boolean isSlave();

    /**
     * Check if this topic currently has slaved topics
     * 
     * @return true if there are slaves
     */
    boolean hasSlaves();

    /**
     * Determine if this topic has subscribers.
     * 
     * @return whether there are subscribers
     */
    @Override
    boolean hasSubscribers();

    /**
     * Initialise the data with a topic message
     * 
     * @param message message to initialise
     * @throws APIException if error in processing message
     */
    void initialise(TopicMessage message) throws APIException;

    /**
     * Sets the topic data initialiser.
     * 
     * @param topicDataInitialiser the topic data initialiser
     */
    void setInitialiser(TopicDataInitialiser topicDataInitialiser);

    /**
     * Returns the topic data initialiser.
     * 
     * @return topic data initialiser
     */
    TopicDataInitialiser getInitialiser();

    /**
     * Start an update.
     * 
     * @throws TimeoutException if the update could not be started in time
     * @throws APIException if the update could not be started
     */
    void startUpdate() throws TimeoutException, APIException;

    /**
     * End an update.
     */
    void endUpdate();

    /**
     * Abort an update.
     */
    void abortUpdate();

    /**
     * Return the time of the last update.
     * 
     * @return time of last update in milliseconds.
     */
    long getLastUpdateTimeMillis();

    /**
     * Return the topic data as a string.
     * 
     * @return topic data as a string
     */
    String asString();

    /**
     * Add a listener for this topic data.
     * 
     * @param listener Listener to add
     * @return the result of adding the listener
     */
    boolean addListener(TopicDataListener listener);

    /**
     * Remove a listener for this topic data.
     * 
     * @param listener Listener to remove
     * @return the result of removing the listener
     */
    boolean removeListener(TopicDataListener listener);
}
