package com.dortaria.diffusion.api.client.service;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * A service topic handler object is used to operate on service topics.
 */
@Deprecated
public interface ServiceTopicHandler {

  /**
   * Return the current connection to which the topic handler is associated.
   */
  public ServerConnection getConnection();

  /**
   * Return the service type.
   */
  public String getServiceType();

  /**
   * Return the service request data.
   */
  public TopicMessage getServiceData();

  /**
   * Send a service request message to a service topic.
   * 
   * @param requestType Request type.
   * @param requestData The request message.
   */
  public String request(String requestType,
                        TopicMessage requestData)
      throws APIException;

  /**
   * Returns the next request Id.
   */
  public String getNextRequestId();

  /**
   * Send a service request message to a service topic.
   * 
   * @param requestId User defined request Id.
   * @param requestType Request type.
   * @param requestData The request message.
   */
  public void request(String requestId,
                      String requestType,
                      TopicMessage requestData)
      throws APIException;
}
