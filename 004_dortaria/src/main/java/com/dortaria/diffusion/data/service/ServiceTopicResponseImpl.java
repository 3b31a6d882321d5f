/*
 * Holds one non-error reply to a service request: the handler, the request identifier that matches
 * it to its request, the response type, and the message data. All four are set once in the
 * constructor. The handler builds it after removing the request-id header from the incoming
 * notification, so the message keeps only the remaining headers and data. toString formats all
 * four for logging.
 */
package com.dortaria.diffusion.data.service;

import com.dortaria.diffusion.api.client.service.ServiceTopicHandler;
import com.dortaria.diffusion.api.client.service.ServiceTopicResponse;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
* Data for a non-error response from a service request.
*/
public final class ServiceTopicResponseImpl implements ServiceTopicResponse {
  private final ServiceTopicHandler theHandler;
  private final String theRequestId;
  /**
   * This is the notification type of the reply. The handler never builds this class for the error
   * marker type, because those replies go to ServiceTopicErrorImpl instead.
   */
  private final String theResponseType;
  private final TopicMessage theResponseMessage;

  /**
   * Constructor.
   * 
   * @param pHandler Associated Handler
   * @param pRequestId Request identifier
   * @param pResponseType Type of response
   * @param pResponseMessage Response data message
   */
  public ServiceTopicResponseImpl(ServiceTopicHandler pHandler,
                                  String pRequestId,
                                  String pResponseType,
                                  TopicMessage pResponseMessage) {
    theHandler = pHandler;
    theRequestId = pRequestId;
    theResponseType = pResponseType;
    theResponseMessage = pResponseMessage;
  }

  @Override
  public ServiceTopicHandler getHandler() {
    return theHandler;
  }

  @Override
  public String getResponseType() {
    return theResponseType;
  }

  @Override
  public String getRequestId() {
    return theRequestId;
  }

  @Override
  public TopicMessage getResponseMessage() {
    return theResponseMessage;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(100);
    // Needs a non-null handler. The message is appended through its own toString.
    sb.append("Response from ")
      .append(theHandler.getServiceType())
      .append(", Request Id=")
      .append(theRequestId)
      .append(", Response Type=")
      .append(theResponseType)
      .append(", Message=")
      .append(theResponseMessage);
    return sb.toString();
  }
}
