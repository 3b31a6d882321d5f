/*
 * Holds the parts of an error reply to a service request: the handler that received it, the
 * request identifier, the parsed error type and the error message, plus an optional exception
 * message and optional additional details. The four required parts are fixed in the constructor.
 * The two optional ones start as null and are filled in through setters afterwards. toString joins
 * everything into one line for logging.
 */
package com.dortaria.diffusion.data.service;

import com.dortaria.diffusion.api.client.service.ServiceErrorType;
import com.dortaria.diffusion.api.client.service.ServiceTopicError;
import com.dortaria.diffusion.api.client.service.ServiceTopicHandler;

/**
* Data for an error response from a service request.
*/
public final class ServiceTopicErrorImpl implements ServiceTopicError {
  /**
   * Package-visible so the handler can compare each incoming notification type against it; a reply
   * with this type is parsed as an error rather than passed on as a normal response.
   */
  static final String ERROR_RESPONSE_TYPE = "!ERR";

  private final ServiceTopicHandler theHandler;
  private final String theRequestId;
  private final ServiceErrorType theErrorType;
  private final String theErrorMessage;

  /**
   * Stays null unless setExceptionMessage is called; the handler sets it only when the reply
   * carries a further field after the error message.
   */
  private String theExceptionMessage = null;

  /**
   * The handler sets this only after it has found an exception message, reading the next field
   * along.
   */
  private String theAdditionalDetails = null;

  /**
   * Constructor.
   * 
   * @param pHandler Associated Handler
   * @param pRequestId Request identifier
   * @param pErrorType Error type
   * @param pErrorMessage Error message
   */
  public ServiceTopicErrorImpl(ServiceTopicHandler pHandler,
                                 String pRequestId,
                                 ServiceErrorType pErrorType,
                                 String pErrorMessage) {
    theHandler = pHandler;
    theRequestId = pRequestId;
    theErrorType = pErrorType;
    theErrorMessage = pErrorMessage;
  }

  @Override
  public ServiceTopicHandler getHandler() {
    return theHandler;
  }

  @Override
  public String getRequestId() {
    return theRequestId;
  }

  @Override
  public ServiceErrorType getErrorType() {
    return theErrorType;
  }

  @Override
  public String getErrorMessage() {
    return theErrorMessage;
  }

  @Override
  public String getExceptionMessage() {
    return theExceptionMessage;
  }

  public void setExceptionMessage(String pExceptionMessage) {
    theExceptionMessage = pExceptionMessage;
  }

  @Override
  public String getAdditionalDetails() {
    return theAdditionalDetails;
  }

  public void setAdditionalDetails(String pAdditionalDetails) {
    theAdditionalDetails = pAdditionalDetails;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(100);
    // theHandler must be non-null here, because getServiceType is called on it.
    sb.append("Error from ")
      .append(theHandler.getServiceType())
      .append(", Request Id=")
      .append(theRequestId)
      .append(", Error Type=")
      .append(theErrorType)
      .append(", Error=")
      .append(theErrorMessage);
    // Optional parts are appended only when set, so an error without them reads as just the four
    // required parts.
    if (theExceptionMessage != null)
      sb.append(", Exception=").append(theExceptionMessage);
    if (theAdditionalDetails != null)
      sb.append(", Additional Details=").append(theAdditionalDetails);
    return sb.toString();
  }
}
