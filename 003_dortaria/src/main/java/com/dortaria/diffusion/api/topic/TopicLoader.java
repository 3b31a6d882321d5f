package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;

/**
 * Provides a way of optimizing Topic load messages for a subscribing client.
 * <p>
 * When a client loads a topic, a loading message is created for the subscribing client. In cases where these messages
 * are identical for multiple clients and the cost of generating them is high a TopicLoader instance can be used to
 * avoid re-generation of the load message for each client.
 * 
 */
public interface TopicLoader
{
  /**
   * Generate a load message for the corresponding topic. The implementation of this method should create a TopicMessage
   * instance of the correct type and populate it with data as well as sending the message to the topic client.
   * <p>
   * If an exception is thrown after the message has been sent, the behaviour of the topic client is undefined.
   * 
   * @param inClient the topic client to send the message to.
   * @param inTopic the topic to which the message is for.
   * @return true on successful send and false otherwise.
   * @throws APIException if the message could not be created or populated.
   * @see com.dortaria.diffusion.api.topic.TopicClient#send(com.dortaria.diffusion.api.message.TopicMessage)
   * @see com.dortaria.diffusion.api.topic.Topic#createLoadMessage()
   */
  boolean load (final TopicClient inClient, final Topic inTopic)
          throws APIException;
}
