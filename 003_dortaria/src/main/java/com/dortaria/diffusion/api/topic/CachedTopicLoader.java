package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * A topic loader that caches the load message which is to be loaded to the client. This class allows load messages to
 * to be reused by clients. The message can be marked as being dirty.
 * 
 */
public abstract class CachedTopicLoader extends SimpleTopicLoader
{

  /**
   * Flag to determine if the topic is dirty.
   */
  private boolean thisIsDirty = true;

  /**
   * The cached message.
   */
  private TopicMessage theCachedMessage = null;

  /**
   * The implementation of the load method.
   * 
   * @param inClient the topic client to send the message to.
   * @param inTopic the topic to which the message is for.
   * @throws APIException if the message could not be created or populated.
   * @see com.dortaria.diffusion.api.topic.SimpleTopicLoader#load(TopicClient, Topic)
   */
  @Override
  public synchronized boolean load (final TopicClient inClient, final Topic inTopic)
          throws APIException
  {
    // If the message is dirty then we should recreate it.
    //
    if (thisIsDirty)
    {
      // The flag starts true, so the first load builds the message. Every later load sends the
      // same instance until setDirty is called.
      theCachedMessage = inTopic.createLoadMessage ();
      populateMessage (theCachedMessage);
      thisIsDirty = false;
    }

    // Send the message to the client.
    //
    return inClient.send (theCachedMessage);
  }


  /**
   * Mark the cached message as dirty so that it is regenerated when the topic is next loaded by a client.
   */
  public final synchronized void setDirty ()
  {
    // The old message is kept; it is replaced only by the next load call.
    thisIsDirty = true;
  }


  /**
   * Returns a message that can be sent to a client loading the topic. Population of the message is the responsibility
   * of the populateMessage implementation.
   * 
   * @param inTopic the topic
   * @return the message ready to be sent to Diffusion clients.
   * @throws APIException if an error occurs generating the message.
   * @see #populateMessage(TopicMessage)
   */
  public synchronized TopicMessage getTopicStateMessage (final Topic inTopic) throws APIException
  {
    // If the load message hasn't been created yet, or is dirty, then we need to do it.
    //
    if (theCachedMessage == null || thisIsDirty)
    {
      // This path clears the dirty flag, so later loads reuse the rebuilt message until setDirty
      // is called again.
      theCachedMessage = inTopic.createLoadMessage ();
      populateMessage (theCachedMessage);
      thisIsDirty = false;
    }
    return theCachedMessage;
  }
}
