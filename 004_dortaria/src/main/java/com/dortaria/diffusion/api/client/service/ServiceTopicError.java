package com.dortaria.diffusion.api.client.service;

/**
 * A service topic error.
 */
@Deprecated
public interface ServiceTopicError {

  /**
   * Returns the topic handler.
   */
  public ServiceTopicHandler getHandler();

  /**
   * Returns the request Id.
   */
  public String getRequestId();

  /**
   * Returns the error type.
   */
  public ServiceErrorType getErrorType();

  /**
   * Returns the error message.
   */
  public String getErrorMessage();

  /**
   * Returns the exception message.
   */
  public String getExceptionMessage();

  /**
   * Returns the additional details.
   */
  public String getAdditionalDetails();
}
