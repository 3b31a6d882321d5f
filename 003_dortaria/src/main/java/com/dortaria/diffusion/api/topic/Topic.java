package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.PublishingTopicData;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.paging.PagedTopicData;
import com.dortaria.diffusion.api.data.remote.RemoteTopicData;
import com.dortaria.diffusion.api.data.routing.RoutingTopicData;
import com.dortaria.diffusion.api.data.service.ServiceTopicData;
import com.dortaria.diffusion.api.message.AttachableTopicMessage;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.statistics.TopicStatistics;

import java.util.List;

/**
 * Represents a specific topic within the topic hierarchy of a TopicProvider.
 * <p>
 * A topic will always have an associated topic provider (unless removed), parent topic (provider will be parent) and
 * type.
 *
 * @see TopicProvider#addTopic(String, TopicDetails)
 **/
public interface Topic extends TopicTreeNode
{
  /**
   * Default topic lock timeout in milliseconds.
   **/
  public static final long DEFAULT_LOCK_TIMEOUT = 5000L;


  /**
   * Returns the last element of the name for this topic.
   *
   * @return the topic's name.
   **/
  public String getName ();


  /**
   * Returns the definition of this topic.
   *
   * @return the topic's definition.
   **/
  public TopicDefinition getDefinition ();


  /**
   *
   * @return the time the topic was created, expressed in milliseconds
   */
  public long getCreationTimeMillis ();


  /**
   * Returns the TopicProvider that this topic belongs to.
   *
   * @return the provider that owns this topic or null if the topic has been removed from the provider.
   **/
  public TopicProvider getTopicProvider ();


  /**
   * Adds a new topic with the specified complete name to this provider. This allows a single call to addTopic to create
   * a hierarchy of topics if the specified names refers to non-existant ancestral topics.
   *
   * @param inName of the new topic relative to this topic. If the topic exists, is not of the equivalent type and does
   *          not allow aliases then an exception is thrown.
   * @return the newly added topic or the existing topic if the same.
   * @throws TopicInvalidException if the name can not be used as a topic.
   **/
  public Topic addTopic (final String inName) throws TopicInvalidException;


  /**
   * Adds a new topic with the specified complete name to this provider. This allows a single call to addTopic to create
   * a hierarchy of topics if the specified names refers to non-existant ancestral topics.
   *
   * @param inName of the new topic relative to this topic. If the topic exists, is not of the equivalent type and does
   *          not allow aliases then an exception is thrown.
   * @param inTopicData the data for this topic which also determines the type of topic created.
   * @return the newly added topic or the existing topic if the same.
   * @throws TopicInvalidException if the name can not be used as a topic.
   * @throws APIException if the topic can not be created for other reasons.
   **/
  public Topic addTopic (final String inName, final TopicData inTopicData) throws TopicInvalidException, APIException;


  /**
   * Adds a new topic with the specified complete name to this provider. This allows a single call to addTopic to create
   * a hierarchy of topics if the specified names refers to non-existant ancestral topics.
   *
   * @param inName of the new topic relative to this topic. If the topic exists, is not of the equivalent type and does
   *          not allow aliases then an exception is thrown.
   * @param inDetails optional extra details
   * @return the newly added topic or the existing topic if the same.
   * @throws TopicInvalidException if the name can not be used as a topic.
   * @throws APIException if the topic can not be created for other reasons.
   **/
  public Topic addTopic (final String inName, final TopicDetails inDetails) throws TopicInvalidException, APIException;


  /**
   * Adds a new topic with the specified complete name to this provider. This allows a single call to addTopic to create
   * a hierarchy of topics if the specified names refers to non-existent ancestral topics.
   *
   * @param inName of the new topic relative to this topic. If the topic exists, is not of the equivalent type and does
   *          not allow aliases then an exception is thrown.
   * @param inDefinition full definition including type and any extra configuration data.
   * @return the newly added topic or the existing topic if the same.
   * @throws TopicInvalidException if the name can not be used as a topic.
   * @throws APIException if the topic can not be created for other reasons.
   **/
  public Topic addTopic (final String inName, final TopicDefinition inDefinition) throws TopicInvalidException,
          APIException;


  /**
   * Return the type of topic data for this topic.
   * <p>
   * If the topic is aliased then the aliased topic type will be returned.
   *
   * @return data type of this topic.
   **/
  public TopicDataType getDataType ();


  /**
   * Return indicator of whether this topic has data associated with it.
   * <p>
   * If the topic is aliased then the aliased topic data will be found.
   *
   * @return True if the topic has data.
   **/
  public boolean hasData ();


  /**
   * Get the data object associated with the topic.
   * <p>
   * If the topic is aliased then the aliased topic data will be returned.
   *
   * @return the data object requested.
   **/
  public TopicData getData ();


  /**
   * Return indicator of whether this topic has publishing data associated with it.
   *
   * @return True if the topic has publishing data.
   **/
  public boolean hasPublishingData ();


  /**
   * Get the publishing data object associated with the topic.
   *
   * @return the data object requested.
   **/
  public PublishingTopicData getPublishingData ();


  /**
   * Return indicator of whether this topic has routing data associated with it.
   *
   * @return True if the topic has routing data.
   **/
  public boolean hasRoutingData ();


  /**
   * Get the routing data object associated with the topic.
   *
   * @return the data object requested.
   **/
  public RoutingTopicData getRoutingData ();


  /**
   * Return indicator of whether this topic has command data associated with it.
   *
   * @return True if the topic has command data.
   **/
  public boolean hasCommandData ();


  /**
   * Return indicator of whether this topic has remote data associated with it.
   *
   * @return True if the topic has remote data.
   **/
  public boolean hasRemoteData ();


  /**
   * Get the remote data object associated with the topic.
   *
   * @return the data object requested.
   */
  public RemoteTopicData getRemoteData ();
  

  /**
   * Return indicator of whether this topic has service data associated with it.
   *
   * @return True if the topic has service data.
   */
  public boolean hasServiceData ();


  /**
   * Get the service data object associated with the topic.
   *
   * @return the data object requested.
   */
  public ServiceTopicData getServiceData ();


  /**
   * Returns indicator of whether this topic has paged data associated with it.
   *
   * @return True if the topic has paged data.
   */
  public boolean hasPagedData ();

  /**
   * Get the paged data object associated with the topic.
   *
   * @return the data object requested.
   */
  public PagedTopicData getPagedData ();

  /**
   * Allows a reference string to be associated with this topic.
   *
   * @param inReference The reference to associate with this topic.
   **/
  public void setReference (String inReference);


  /**
   * Retrieves an associated reference string for this topic.
   *
   * @return The reference object associated with this topic.
   **/
  public String getReference ();


  /**
   * Allows an object to be associated with this topic to help simplify integration with existing applications.
   *
   * @param inAttachment The attachment to associate with this topic.
   * @return The previously attached object.
   **/
  public Object attach (Object inAttachment);


  /**
   * Used to retrieve an associated object for this topic.
   *
   * @return The attachment object associated with this topic.
   **/
  public Object attachment ();


  /**
   * Return the current number of subscribers to this topic. Please note that this number may change very quickly as
   * clients subscribe and may not be accurate when used in complex topic hierarchies.
   * <P>
   * This value only includes direct subscribers, it does not take into account any which may be inherited from a parent
   * topic or descendent topics (see the hasSubscribers() methods).
   * <P>
   * If the topic is aliased then the aliased topic details will be returned.
   *
   * @return the current number of subscribers to this topic.
   **/
  public int getCurrentNumberOfSubscribers ();


  /**
   * Indicates whether or not the topic has any current subscribers. This includes all clients subscribed to this topic,
   * all descendent topics and any ancestor / parent topic groups.
   * <p>
   * If the topic is aliased then the aliased topic information will be returned, indicating whether it is subscribed
   * to.
   *
   * @return True if subscribed to.
   **/
  public boolean hasSubscribers ();
  
  /**
   * Retrieve the statistics for this topic.
   * 
   * @return the statistics or null.
   */
  public TopicStatistics getStatistics ();
  
  /**
   * Get the current status of the topic. 
   * 
   * @return the status.
   */
  public TopicStatus getStatus ();


  /**
   * @return the default delta message capacity used for topic delta messages.
   **/
  public int getDefaultDeltaMessageCapacity ();


  /**
   * Sets the default message capacity to use for topic delta messages created for this topic via the createDeltaMessage
   * methods.
   *
   * @param inDefaultCapacity to use (in bytes)
   * @throws APIException if unable to change the default message capacity.
   **/
  public void setDefaultDeltaMessageCapacity (int inDefaultCapacity) throws APIException;


  /**
   * @return the default load message capacity used for topic load messages.
   **/
  public int getDefaultLoadMessageCapacity ();


  /**
   * Sets the default message capacity to use for topic load messages created for this topic via the createLoadMessage
   * methods.
   *
   * @param inDefaultCapacity to use (in bytes)
   * @throws APIException if unable to change the default message capacity.
   **/
  public void setDefaultLoadMessageCapacity (int inDefaultCapacity) throws APIException;


  /**
   * Create a load message for the associated topic.
   *
   * @param inCapacity The capacity of the message to create (in bytes).
   * @return The load message.
   * @throws MessageException If the message is not valid.
   */
  public TopicMessage createLoadMessage (int inCapacity) throws MessageException;


  /**
   * Create a load message for the associated topic.
   *
   * @return The load message.
   * @throws MessageException If the message is not valid.
   */
  public TopicMessage createLoadMessage () throws MessageException;


  /**
   * Create a delta message for the associated topic. Delta Messages contain the actual data changes that have occurred
   * and allow clients to stay synchronized with the topic's data.
   *
   * @param inCapacity The capacity of the message to create (in bytes).
   * @return The delta message.
   * @throws MessageException If the message is not valid.
   */
  public TopicMessage createDeltaMessage (int inCapacity) throws MessageException;


  /**
   * Create a delta message for the associated topic. Delta Messages contain the actual data changes that have occurred
   * and allow clients to stay synchronized with the topic's data.
   *
   * @return The delta message.
   * @throws MessageException If the message is not valid.
   */
  public TopicMessage createDeltaMessage () throws MessageException;


  /**
   * Create a delta message for the associated topic. Delta Messages contain the actual data changes that have occurred
   * and allow clients to stay synchronized with the topic's data. The provided attachment object can be retrieved
   * later via {@link AttachableTopicMessage#getAttachment ()}.
   *
   * @param inCapacity The capacity of the message to create (in bytes).
   * @param inAttachment The object that will be attached to the message and available via
   *          {@link AttachableTopicMessage#getAttachment ()}.
   * @return The delta message.
   * @throws MessageException If the message is not valid.
   */
  public AttachableTopicMessage createDeltaMessage (int inCapacity, Object inAttachment)
          throws MessageException;


  /**
   * Create a delta message for the associated topic. Delta Messages contain the actual data changes that have occurred
   * and allow clients to stay synchronized with the topic's data. The provided attachment object can be retrieved
   * later via {@link AttachableTopicMessage#getAttachment ()}.
   *
   * @param inAttachment The object that will be attached to the message and available via
   *          {@link AttachableTopicMessage#getAttachment ()}.
   * @return The delta message.
   * @throws MessageException If the message is not valid.
   */
  public AttachableTopicMessage createDeltaMessage (Object inAttachment) throws MessageException;


  /**
   * Sends a message to all subscribers on the topic.
   *
   * @param inMessage message for the topic.
   * @see #publishMessage(TopicMessage,MessagePriority)
   * @throws APIException if unable to publish or send the message.
   **/
  public void publishMessage (TopicMessage inMessage) throws APIException;


  /**
   * Sends a message to all the subscribed clients for this topic. The message will be sent to all subscribed clients
   * except the one specified.
   *
   * @param inMessage delta message for "all" clients.
   * @param inExcludeClient The client that will NOT receive the message.
   * @throws APIException if unable to publish or send the message.
   **/
  public void publishExclusiveMessage (TopicMessage inMessage, TopicClient inExcludeClient) throws APIException;


  /**
   * Sends a message to all subscribers on the topic at the specified priority.
   *
   * @param inMessage message for the topic.
   * @param inPriority that determines how it should be sent. This can cause the messages to be sent out of order if
   *          other messages are sent at different priorities.
   * @see #publishMessage(TopicMessage)
   * @throws APIException if unable to publish or send the message.
   **/
  public void publishMessage (TopicMessage inMessage, MessagePriority inPriority) throws APIException;


  /**
   * Publish a delta message for this topic.
   *
   * @param message The message to publish.
   * @throws APIException If the delta update can not be published.
   */
  public void publishDeltaMessage (String... message) throws APIException;


  /**
   * Publish a delta message for this topic.
   *
   * @param message The message to publish.
   * @throws APIException If the delta update can not be published.
   */
  public void publishDeltaMessage (Record... message) throws APIException;


  /**
   * Sends a message to all the subscribed clients for this topic. The message will be sent to all subscribed clients
   * except the one specified.
   *
   * @param inMessage delta message for "all" clients.
   * @param inExcludeClient The client that will NOT receive the message.
   * @param inPriority that determines how it should be sent. This can cause the messages to be sent out of order if
   *          other messages are sent at different priorities.
   * @throws APIException if unable to publish or send the message.
   **/
  public void publishExclusiveMessage (TopicMessage inMessage, TopicClient inExcludeClient, MessagePriority inPriority)
          throws APIException;


  /**
   * Provides a list of the clients of this topic.
   *
   * @return A list of the clients.
   **/
  public List<TopicClient> getClients ();


  /**
   * Causes the specified client to be subscribed to this topic.
   *
   * @param inClient The client who is subscribing.
   * @throws APIException if the client is not permitted to subscribe (a security problem)
   **/
  public void subscribe (TopicClient inClient) throws APIException;


  /**
   * @return the subscription handler associated with this topic.
   **/
  public TopicSubscriptionHandler getSubscriptionHandler ();


  /**
   * @return the fetch handler associated with this topic.
   **/
  public TopicFetchHandler getFetchHandler ();


  /**
   * Provides a way to setup many clients to subscribe to this topic.
   *
   * @param inAdd True to cause subscription of all clients, false to stop.
   **/
  public void subscribeClients (boolean inAdd);


  /**
   * Sets whether the topic tidies itself and its children when clients unsubscribe.
   *
   * @param inOn True if to tidy on unsubscribe, false if not.
   **/
  public void setTidyOnUnsubscribe (boolean inOn);


  /**
   * Test to see if the topic tidies itself and its children when clients unsubscribe.
   *
   * @return true if it tidies itself in this manner, false if not.
   * @see #setTidyOnUnsubscribe(boolean)
   **/
  public boolean tidyOnUnsubscribe ();


  /**
   * Set the actions for topic change introspection that are enabled on this topic.
   *
   * @param inMask Mask of topic introspection modifiers to apply, e.g.
   *          - {@link TopicIntrospection#UPDATE}
   *          - {@link TopicIntrospection#DELETE}
   * @see TopicIntrospection#FULL
   */
  public void setIntrospectionMask (final byte inMask);


  /**
   * Get current mask of topic changes that will be introspected by the monitoring topic.
   *
   * @return Mask of introspection modifiers, e.g.
   *          - {@link TopicIntrospection#UPDATE}
   *          - {@link TopicIntrospection#DELETE}
   * @see TopicIntrospection#FULL
   */
  public byte getIntrospectionMask ();


  /**
   * Indicates if the topic can be locked or not.
   *
   * @return true if the topic can be locked, false if not.
   **/
  public boolean isLockable ();


  /**
   * Performs an equivalent lockWrite operation like
   * {@link java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock#lock()} for the underlying topic.
   *
   * @throws TimeoutException if unable to lock the topic due to timeout. This may also be thrown if the topic does not
   *           support locking and you should call {@link #isLockable()} to ensure that the lock on the topic can be
   *           acquired prior to calling this method.
   * @see #unlock()
   * @see #isLockable()
   * @see #isLockedByCurrentThread()
   **/
  public void lock () throws TimeoutException;


  /**
   * Performs an equivalent unlockWrite operation like
   * {@link java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock#unlock()} for the underlying topic.
   *
   * @see #lock()
   **/
  public void unlock ();


  /**
   * Determines if the current thread owns a lock of the topic.
   * <p>
   * When a thread owns a lock if can be certain that any operation on the topic will not introduce concurrency
   * problems or hit timeouts because all other topic access will be blocked until unlocked.
   *
   * @return true if the calling thread owns the lock.
   **/
  public boolean isLockedByCurrentThread ();


  /**
   * Set the topic lock timeout (time to wait for acquiring a lock).
   *
   * @param inTimeout in milliseconds
   * @throws APIException if an invalid value passed (i.e. a negative number).
   **/
  public void setLockTimeout (long inTimeout) throws APIException;


  /**
   * Get the topic lock timeout (time to wait for acquiring a lock).
   *
   * @return the time out in milliseconds
   **/
  public long getLockTimeout ();


  /**
   * Get the "root" topic. This is the first topic found on the calculated topic name.
   *
   * @return the first element, or this topic
   */
  public Topic getRootTopic ();


  /**
   * Indicates if the topic can be aliased or not.
   *
   * @return the true if the topic can be aliased, false if not
   */
  public boolean isTopicAliasing ();

  /**
   * Start Statistics on this topic.
   */
  public void startStatistics ();
  
  /**
   * Stop Statistics on this topic.
   */
  public void stopStatistics ();
  
  /**
   * @return true if statistics are enabled for this topic.
   */
  public boolean isStatisticsEnabled ();

}
