package com.dortaria.diffusion.data.service;

import com.dortaria.diffusion.api.client.service.ServiceTopicHandler;
import com.dortaria.diffusion.api.client.service.ServiceTopicResponse;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * Implementation of {@link ServiceTopicResponse}.
 *
 * 
 */
public final class ServiceTopicResponseImpl
    implements ServiceTopicResponse {

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicResponse.
   *      getHandler().
   */
  private final ServiceTopicHandler theHandler;

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicResponse.
   *      getRequestId().
   */
  private final String theRequestId;

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicResponse.
   *      getResponseType().
   */
  private final String theResponseType;

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicResponse.
   *      getResponseMessage().
   */
  private final TopicMessage theResponseMessage;

  /**
   * Constructor.
   * 
   * @param handler
   *          the topic handler, not null.
   * @param requestId
   *          the request identifier, may be null.
   * @param responseType
   *          the response type.
   * @param responseMessage
   *          the response message, not null.
   */
  public ServiceTopicResponseImpl(ServiceTopicHandler handler,
                            String requestId,
                            String responseType,
                            TopicMessage responseMessage) {
    // The handler passes a freshly copied response message and a request id it checked is not
    // null. The response type comes from the notification type.
    theHandler = handler;
    theRequestId = requestId;
    theResponseType = responseType;
    theResponseMessage = responseMessage;
  }

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicResponse.
   *      getHandler().
   */
  @Override
  public ServiceTopicHandler getHandler() {
    return theHandler;
  }

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicResponse.
   *      getResponseType()
   */
  @Override
  public String getResponseType() {
    return theResponseType;
  }

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicResponse.
   *      getRequestId()
   */
  @Override
  public String getRequestId() {
    return theRequestId;
  }

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicResponse.
   *      getResponseMessage()
   */
  @Override
  public TopicMessage getResponseMessage() {
    return theResponseMessage;
  }

  /**
   * @return Display information including the service type, request,
   *         response type and message.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Needs a non-null handler to read the service type from.
    sb.append("Response from ").append(theHandler.getServiceType());
    sb.append(", Request Id=").append(theRequestId);
    sb.append(", Response Type=").append(theResponseType);
    // The message is printed through its own toString.
    sb.append(", Message=").append(theResponseMessage);
    return sb.toString();
  }

}
