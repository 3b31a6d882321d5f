package com.dortaria.diffusion.api.client.service;

import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * A service topic response.
 */
@Deprecated
public interface ServiceTopicResponse {

  /**
   * Returns the topic handler.
   */
  public ServiceTopicHandler getHandler();

  /**
   * Returns the response type.
   */
  public String getResponseType();

  /**
   * Returns the request Id.
   */
  public String getRequestId();

  /**
   * Returns the response message
   */
  public TopicMessage getResponseMessage();
}
