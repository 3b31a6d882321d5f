package com.dortaria.diffusion.api.data.service;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * Representation of a response that is being sent back to a service
 * requester.
 * This is used by the service to send back the results of a service call
 * to the client.
 */
public final class ServiceResponse {
  /**
   * All fields are final and set only by the constructors.
   */
  private final String theClientId;
  private final String theRequestId;
  private final String theResponseType;
  private final TopicMessage theResponseMessage;
  
  /**
   * Create a response for the supplied response type for the request and client id
   * supplied.
   * @param theClientId requesting client id - must be supplied
   * @param theRequestId request id as sent by the client - must be supplied
   * @param theResponseType response type - must be supplied and must not start with '!'
   * @param theResponseMessage message to send back to the service requester
   * @throws APIException if parameter validation fails. The error message indicates the error
   */
  public ServiceResponse(String theClientId, String theRequestId, String theResponseType, TopicMessage theResponseMessage)
  throws APIException {
    // Client id, request id and response type must each be non-null and non-empty; the response
    // message is stored unchecked and may be null.
    if (theClientId==null || theClientId.length() == 0) {
      throw new APIException("Client id must be supplied");
    }
    this.theClientId = theClientId;
    if (theRequestId==null || theRequestId.length() == 0) {
      throw new APIException("Request id must be supplied");
    }
    this.theRequestId = theRequestId;
    if (theResponseType==null || theResponseType.length() == 0) {
      throw new APIException("Response type must be supplied");
    }
    // Response types starting with '!' are rejected. The same check appears in both constructors,
    // so change them together.
    if (theResponseType.charAt(0) == '!') {
      throw new APIException("Response type invalid");
    }
    this.theResponseType = theResponseType;
    this.theResponseMessage = theResponseMessage;
  }

  /**
   * Create a response for the supplied response type for the request supplied.
   * @param theRequest request to respond to
   * @param theResponseType response type - must be supplied and must not start with '!'
   * @param theResponseMessage message to send back to the service requester
   * @throws APIException if parameter validation fails. The error message indicates the error
   */
  public ServiceResponse(ServiceRequest theRequest, String theResponseType, TopicMessage theResponseMessage)
  throws APIException {
    // A null request is accepted and leaves client id and request id null. A non-null request must
    // return a client, since its id is read directly.
    if (theRequest != null) {
      this.theClientId = theRequest.getClient().getClientID();
      this.theRequestId = theRequest.getRequestId();
    } else {
      theClientId = null;
      theRequestId = null;
    }
    // Runs after the ids are read, so a request without a client fails before the response type is
    // checked.
    if (theResponseType==null || theResponseType.length() == 0) {
      throw new APIException("Response type must be supplied");
    }
    if (theResponseType.charAt(0) == '!') {
      throw new APIException("Response type invalid");
    }
    this.theResponseType = theResponseType;
    this.theResponseMessage = theResponseMessage;
  }
  
  /**
   * Client id to send the response to
   */
  public String getClientId() { return theClientId; }
  
  /**
   * Request id of the request that was sent by the client
   */
  public String getRequestId() { return theRequestId; }

  /**
   * Response type for this response.
   */
  public String getResponseType() { return theResponseType; }

  /**
   * Get the message to send back to the client.
   * @return the message to send to the client
   */
  public TopicMessage getReponseMessage() { return theResponseMessage; }
}
