package com.dortaria.diffusion.api.data.custom;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * The <code>CustomTopicDataHandler</code> interface can be implemented by a
 * Java classes to provide handler methods for custom topic data.
 */
public interface CustomTopicDataHandler {

    /**
     * Called when the handler is associated with topic data.
     * 
     * @param topicData the topic data instance that the handler is now
     * associated with
     */
    public abstract void setTopicData(CustomTopicData topicData);

    /**
     * Initialise the topic data from a serialised topic data.
     * 
     * @param migratedTopicData serialised topic data
     * @throws APIException on an initialisation error
     */
    public abstract void initialise(TopicMessage migratedTopicData) throws APIException;

    /**
     * Prepare the topic for the addition of subscription.
     * 
     * @throws APIException on a preparation error
     */
    public abstract void prepare() throws APIException;

    /**
     * Populate the topic load using a topic message.
     * 
     * @param topicLoad - topic load
     * @throws APIException on an error
     */
    public abstract void populateTopicLoad(TopicMessage topicLoad) throws APIException;

    /**
     * Called on start of an update operation.
     * 
     * @throws APIException API exception to generate for transaction
     */
    public abstract void startUpdate() throws APIException;

    /**
     * Update the topic.
     * 
     * Generally, this method only does a partial update - part of the whole update
     * operation.
     * 
     * @param updateMsg - update message
     * @return <code>true</code> if the update operation modified the topic data i.e. the topic
     *         data changed, <code>false</code> otherwise
     * @throws APIException on an update error
     */
    public abstract boolean update(TopicMessage updateMsg) throws APIException;

    /**
     * Called on end of an update operation to determine whether the update operation modified the
     * topic data i.e. the topic data changed.
     * 
     * @return <code>true</code> if the update operation modified the topic data i.e. the topic
     *         data changed, <code>false</code> otherwise
     */
    public abstract boolean hasChanges();

    /**
     * Populate the delta using a topic message.
     * 
     * @param deltaMsg - topic message
     * @throws APIException on an error
     */
    public abstract void populateDelta(TopicMessage deltaMsg) throws APIException;

    /**
     * Called on aborting an update operation.
     * 
     * @throws APIException API exception to generate for transaction
     */
    public abstract void abortUpdate() throws APIException;

    /**
     * Called on end of an update operation.
     * 
     * @return <code>true</code> if the update operation succeeded, <code>false</code> otherwise
     * @throws APIException API exception to generate for transaction
     */
    public abstract boolean endUpdate() throws APIException;

    /**
     * Return the String equivalent of the value held in this topic.
     * 
     * @return String equivalent of the value held in this topic. This method is called to send
     *         change notifications. Result should be "null" if there is no value.
     */
    public abstract String asString();

}
