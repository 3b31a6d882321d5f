package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.List;

/**
 * Fetches are used by <code>TopicClients</code> which want to load a topic. The Fetch mechanism allows complex
 * operations to be performed to find the required topic state.
 * 
 * <p>
 * Handlers are set on a topic when it is created using the {@link TopicDetails} object.
 * </p>
 * 
 * <p>
 * This is only called during Topic Fetches requested by a client.
 * </p>
 */
public interface TopicFetchHandler
{
  /**
   * Used to allow the topic to perform a client fetch initiated load.
   *
   * @param inClient The client to fetch the message for.
   * @param inTopic the topic to be loaded.
   * @param inRequestedSubTopics the names of sub-topics requested by the fetch (relative to the requested topic).
   * @return the message to be sent to the client, or <code>null</code> if no message needs to be sent.
   */
  public TopicMessage fetchForClient (final TopicClient inClient,
    final Topic inTopic, final List<String> inRequestedSubTopics);
}
