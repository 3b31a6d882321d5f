package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * Provides a simple load operation which can be extended to provide more specific implementations.
 * 
 */
public abstract class SimpleTopicLoader implements TopicLoader
{
  /**
   * The implementation of the load method.
   * 
   * @param inClient the topic client to send the message to.
   * @param inTopic the topic to which the message is for.
   * @throws APIException if the message could not be created or populated.
   * @see com.dortaria.diffusion.api.topic.TopicLoader#load(TopicClient, Topic)
   */
  @Override
  public boolean load (final TopicClient inClient, final Topic inTopic) throws APIException
  {
    // Create a load message for this topic
    //
    TopicMessage message = inTopic.createLoadMessage ();

    // Let the subclass populate the message.
    //
    populateMessage (message);

    // Send the message to the client.
    //
    return inClient.send (message);
  }

  /**
   * Populate the message instance to be sent to the client.
   * 
   * @param inMessage A topic message instance which can be populated.
   * @throws APIException if the message could not be populated.
   */
  protected abstract void populateMessage (TopicMessage inMessage)
          throws APIException;
}
