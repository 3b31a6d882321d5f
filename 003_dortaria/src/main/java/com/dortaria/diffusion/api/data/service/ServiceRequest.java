package com.dortaria.diffusion.api.data.service;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicClient;

/**
 * Representation of a request that has been made of a service. Instances
 * of this object are provided as part of a call to
 * {@link ServiceHandler#serviceRequest(ServiceRequest)}.
 */
public interface ServiceRequest {
  /**
   * The request type, as provided in the {@link ServiceHeader#REQUEST_TYPE} header
   * on the request.
   * @return request type
   */
  public String getRequestType();

  /**
   * Client that made the request.
   */
  public TopicClient getClient();

  /**
   * Request id, as supplied by the client.
   */
  public String getRequestId();

  /**
   * The full request message.
   */
  public TopicMessage getRequestMessage();

  /**
   * Returns the {@link ServiceTopicData} associated with the request.
   * @return the service topic data for this request
   */
  public ServiceTopicData getTopicData ();
  
  /**
   * Creates a response message to this request.
   * @param thePairs a set of name value pairs 
   *  to add to the message
   * @return response message
   * @throws APIException if the message could not be created
   */
  public TopicMessage createResponseMessage(String... thePairs) throws APIException;

}
