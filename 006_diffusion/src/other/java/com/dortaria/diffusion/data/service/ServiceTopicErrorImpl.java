package com.dortaria.diffusion.data.service;

import com.dortaria.diffusion.api.client.service.ServiceErrorType;
import com.dortaria.diffusion.api.client.service.ServiceTopicError;
import com.dortaria.diffusion.api.client.service.ServiceTopicHandler;

/**
 * Implementation of {@link ServiceTopicError}.
 *
 * 
 */
public class ServiceTopicErrorImpl implements ServiceTopicError {

  /**
   * Service error response type.
   */
  /* package */ static final String ERROR_RESPONSE_TYPE = "!ERR";
  
  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicError.
   *      getHandler()
   */
  private final ServiceTopicHandler theHandler;

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicError.
   *      getRequestId()
   */
  private final String theRequestId;

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicError.
   *      getErrorType()
   */
  private final ServiceErrorType theErrorType;

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicError.
   *      getErrorMessage()
   */
  private final String theErrorMessage;

  /**
   * See {@link #getExceptionMessage()}.
   */
  private String theExceptionMessage = null;

  /**
   * See {@link #getAdditionalDetails()}.
   */
  private String theAdditionalDetails = null;

  /**
   * Constructor.
   * 
   * @param handler
   *          the topic hander, not null.
   * @param requestId
   *          the request identifier, may be null.
   * @param errorType
   *          the error type.
   * @param errorMessage
   *          the error message.
   */
  public ServiceTopicErrorImpl(ServiceTopicHandler handler,
      String requestId,
      ServiceErrorType errorType,
      String errorMessage) {
    // Only the four core fields are fixed here. The exception message and additional details start
    // as null and are filled in afterwards through the setters. The handler passes the request id
    // it already checked is not null.
    theHandler = handler;
    theRequestId = requestId;
    theErrorType = errorType;
    theErrorMessage = errorMessage;
  }

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicError.
   *      getHandler()
   */
  @Override
  public ServiceTopicHandler getHandler() {
    return theHandler;
  }

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicError.
   *      getRequestId()
   */
  @Override
  public String getRequestId() {
    return theRequestId;
  }

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicError.
   *      getErrorType()
   */
  @Override
  public ServiceErrorType getErrorType() {
    return theErrorType;
  }

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicError.
   *      getErrorMessage()
   */
  @Override
  public String getErrorMessage() {
    return theErrorMessage;
  }

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicError.
   *      getExceptionMessage()
   */
  @Override
  public String getExceptionMessage() {
    return theExceptionMessage;
  }

  /**
   * Set the exception message.
   * 
   * @param exceptionMessage
   *          The exception message or null.
   */
  public void setExceptionMessage(String exceptionMessage) {
    // Not synchronized. The handler sets this before the error is passed to the listener.
    theExceptionMessage = exceptionMessage;
  }

  /**
   * @see com.dortaria.diffusion.api.client.service.ServiceTopicError.
   *      getAdditionalDetails()
   */
  @Override
  public String getAdditionalDetails() {
    return theAdditionalDetails;
  }

  /**
   * Set the additional details.
   * 
   * @param additionalDetails
   *          the additional details, may be null.
   */
  public void setAdditionalDetails(String additionalDetails) {
    theAdditionalDetails = additionalDetails;
  }

  /**
   * @return Display information including the service type, request,
   *         error details and any exception message and additional details.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // A null handler throws NullPointerException here, since the service type is read from it. A
    // null request id, type or message is printed as "null".
    sb.append("Error from ").append(theHandler.getServiceType());
    sb.append(", Request Id=").append(theRequestId);
    sb.append(", Error Type=").append(theErrorType);
    sb.append(", Error=").append(theErrorMessage);

    // The optional parts are left out when null. With neither set, the text ends after "Error=".
    if (theExceptionMessage != null) {
      sb.append(", Exception=").append(theExceptionMessage);
    }

    if (theAdditionalDetails != null) {
      sb.append(", Additional Details=").append(theAdditionalDetails);
    }

    return sb.toString();
  }

}
