package com.dortaria.diffusion.api.data;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;

/**
 * Contract for mutable topic data.
 */
public interface TopicData {
  /**
   * Default timeout to use for locking operations in milliseconds.
   */
  long DEFAULT_LOCK_TIMEOUT = 5000;

  /**
   * Returns the type of the mutable topic data.
   * <p>
   * @return The topic data type.
   */
  TopicDataType getType();

  /**
   * Returns the topic associated with this data.
   * <p>
   * @return The topic associated with this data.
   */
  public Topic getTopic();

  /**
   * Sets the initial data based on a {@link TopicMessage} load message.
   * <p>
   * @param theLoadMessage the load message.
   * <p>
   * @throws APIException if there's a problem creating the data from the load message.
   */
  void initialise(TopicMessage theLoadMessage) throws APIException;

  /**
   * Starts an update on the topic data.
   * <p>
   * @throws TimeoutException if the timeout expires before the data can be locked.
   * @throws APIException if the update cannot be started.
   */
  void startUpdate() throws TimeoutException, APIException;

  /**
   * Ends the previously started update on the topic data.
   */
  void endUpdate();

  /**
   * Aborts the previous started update.
   */
  void abortUpdate();

  /**
   * Updates the topic data with the contents of the given message.  The caller is required to call
   * {@link #startUpdate()} and {@link #endUpdate()} around any calls to this method.
   * <p>
   * @param message the <code>TopicMessage</code> to use to update the data.
   * <p>
   * @return <code>true</code> if the data was changed as a result of the method call.
   * <p>
   * @throws APIException if there's a problem updating the data.
   */
  boolean update(TopicMessage message) throws APIException;

  /**
   * Updates the topic data with the contents of the given message and publishes the message.
   * <p>
   * @param message the <code>TopicMessage</code> to use to update the topic data and publish.
   * <p>
   * @return <code>true</code> if the data was changed and the message published as a result of the method
   *         call.
   * <p>
   * @throws APIException if there's a problem updating the data or publishing the message.
   */
  boolean updateAndPublish(TopicMessage message) throws APIException;

  /**
   * Returns a load message which can be used to set the current state of the data on the client.
   * <p>
   * @return a <code>TopicMessage</code> load message representing the current data.
   * <p>
   * @throws APIException if there's a problem creating the load message.
   */
  TopicMessage getLoadMessage() throws APIException;

  /**
   * Generates a delta message which represents the changes to the data.
   * <p>
   * @param headers the headers to attach to the message.
   * <p>
   * @return the delta message.
   * <p>
   * @throws APIException if there's a problem generating the delta message.
   */
  TopicMessage generateDeltaMessage(String... headers) throws APIException;

  /**
   * Generates an ACK-delta message which represents the changes to the data.
   * <p>
   * @param headers the headers to attach to the message.
   * <p>
   * @return the ACK-delta message.
   * <p>
   * @throws APIException if there's a problem generating the ACK-delta message.
   */
  TopicMessage generateAckDeltaMessage(String... headers) throws APIException;

  /**
   * Indicates whether the data has changes.
   * <p>
   * @return <code>true</code> if the data has changes.
   */
  boolean hasChanges();

  /**
   * Publishes the given message on the topic.
   * <p>
   * @param message the <code>TopicMessage</code> to publish.
   * <p>
   * @throws APIException if there's a problem updating the data or publishing the message.
   */
  void publishMessage(TopicMessage message) throws APIException;

  /**
   * Publishes the given message to a specific client on the topic.
   * <p>
   * @param message the <code>TopicMessage</code> to publish.
   * @param client  the <code>TopicClient</code> to publish to.
   * <p>
   * @throws APIException if there's a problem updating the data or publishing the message.
   */
  void publishExclusiveMessage(TopicMessage message, TopicClient client) throws APIException;

  /**
   * Sets the timeout in milliseconds to be used for locking operations on the topic.  The default value
   * is {@link #DEFAULT_LOCK_TIMEOUT}.
   * <p>
   * @param theTimeout the timeout in milliseconds.
   * <p>
   * @throws APIException if the timeout is invalid.
   */
  void setLockTimeout(long theTimeout) throws APIException;

  /**
   * Returns the timeout in milliseconds used for locking operations on the topic.
   * <p>
   * @return the timeout in milliseconds.
   */
  long getLockTimeout();

  /**
   * Sets the headers to be used in any load messages generated.
   * <p>
   * @param theHeaders the headers to be added to any load messages generated.
   * <p>
   * @throws APIException if the headers are invalid for some reason.
   *
   * @see #getLoadHeaders()
   * @see #getLoadMessage()
   */
  void setLoadHeaders(String... theHeaders) throws APIException;

  /**
   * Returns the current load message headers.
   * <p>
   * @return the headers to be added to any load messages generated.
   *
   * @see #setLoadHeaders(String...)
   * @see #getLoadMessage()
   */
  String[] getLoadHeaders();

  /**
   * Sets the option indicating whether load messages should be sent with a request to the client to
   * acknowledge the message.
   * <p>
   * @param ackRequired whether a client acknowledgement will be requested with the load message.
   * <p>
   * @throws APIException if the option cannot be set.
   *
   * @see #getLoadMessage()
   * @see #isLoadAckRequired()
   */
  void setLoadAckRequired(boolean ackRequired) throws APIException;

  /**
   * Checks if load messages generated should request a client acknowledgement.
   * <p>
   * @return <code>true</code> if client acknowledgements are requested, <code>false</code> otherwise.
   */
  boolean isLoadAckRequired();
}
