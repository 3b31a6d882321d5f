package com.dortaria.diffusion.api.data;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.FragmentedMessageLifecycle;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;

/**
 * Data held by a topic.
 * 
 * @see Topic
 * @see TopicDataType
 */
public interface TopicData
{
    /**
     * Returns the TopicDataType of this data class
     * 
     * @return Type
     */
    TopicDataType getType();

    /**
     * Returns the Topic
     * 
     * @return Topic
     */
    Topic getTopic();

    /**
     * Returns the load message.
     * 
     * @return load message
     * @throws TimeoutException if the operation timed out
     * @throws APIException Unable to encode message
     */
    TopicMessage getLoadMessage() throws TimeoutException, APIException;

    /**
     * Returns the load message for the given client.
     * 
     * @param client the client
     * @return Topic load message
     * @throws APIException Unable to encode message
     * @throws TimeoutException if the operation timed out
     */
    TopicMessage getLoadMessage(TopicClient client) throws TimeoutException, APIException;

    /**
     * Sets the encoding used for load messages.
     * 
     * @param encoding load encoding to set
     */
    void setLoadEncoding(Encoding encoding);

    /**
     * Returns the encoding used for load messages.
     * 
     * @return Encoding
     */
    Encoding getLoadEncoding();

    /**
     * Sets the encoding used for delta messages.
     * 
     * @param encoding delta encoding to set
     */
    void setDeltaEncoding(Encoding encoding);

    /**
     * Returns the encoding used for delta messages.
     * 
     * @return Encoding
     */
    Encoding getDeltaEncoding();

    /**
     * Sets the fragment size for load messages.
     * 
     * @param fragmentSize Max fragment size
     */
    void setLoadFragmentSize(int fragmentSize);

    /**
     * Returns the fragment size for load messages.
     * 
     * @return Max fragment size
     */
    int getLoadFragmentSize();

    /**
     * Sets the fragmented message lifecycle for load messages.
     * 
     * @param lifecycle load fragments message lifecycle
     */
    void setLoadFragmentedMessageLifecycle(FragmentedMessageLifecycle lifecycle);

    /**
     * Returns the fragmented message lifecycle for load messages.
     * 
     * @return Fragmented message lifecycle policy
     */
    FragmentedMessageLifecycle getLoadFragmentedMessageLifecycle();

    /**
     * Sets the fragment size for delta messages.
     * 
     * @param fragmentSize Max fragment size
     */
    void setDeltaFragmentSize(int fragmentSize);

    /**
     * Returns the fragment size for delta messages.
     * 
     * @return Max fragment size
     */
    int getDeltaFragmentSize();

    /**
     * Sets the fragmented message lifecycle for delta messages.
     * 
     * @param lifecycle delta fragments message lifecycle
     */
    void setDeltaFragmentedMessageLifecycle(FragmentedMessageLifecycle lifecycle);

    /**
     * Returns the fragmented message lifecycle for delta messages.
     * 
     * @return Fragmented message lifecycle policy
     */
    FragmentedMessageLifecycle getDeltaFragmentedMessageLifecycle();

    /**
     * Return if this object is publishing topic data
     * 
     * @return If is publishing topic data
     */
    boolean isPublishing();

    /**
     * Return if this object is a command topic data object
     * 
     * @return If this object is a command topic data object
     */
    boolean isCommand();

    /**
     * Check if this topic is a service topic
     * 
     * @return if this is a service
     */
    boolean isService();

    /**
     * Return whether this object is remote
     * 
     * @return whether this object is remote
     */
    boolean isRemote();

    /**
     * Return whether this object is a routing topic
     * 
     * @return if this is a routing topic
     */
    boolean isRouting();

    /**
     * Return whether this object is paged
     * 
     * @return if this is paged
     */
    boolean isPaged();

    /**
     * Returns true if this Topic has one or more subscribers.
     * 
     * @return true if subscribed to.
     */
    boolean hasSubscribers();

    /**
     * Locks the topic data. Should be followed by a try block with a finally that unlocks.
     * 
     * @throws TimeoutException Thrown if cannot lock in time
     */
    void lock() throws TimeoutException;

    /**
     * Unlocks the topic data locked by {@link #lock()}.
     */
    void unlock();

    /**
     * Is the current thread holding this resources lock?
     * 
     * @return true if the current thread holds this lock
     */
    boolean isLockedByCurrentThread();

}
