package com.dortaria.diffusion.api.data.service;

import com.dortaria.diffusion.api.APIException;

/**
 * Thrown by a {@link ServiceHandler} that could not process a service request.
 * Its message is returned to the requester as the reason.
 */
public class ServiceException extends APIException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   * 
   * @param message the reason the request could not be processed
   */
  public ServiceException(String message) {
    super(message);
  }

  /**
   * Constructor.
   * 
   * @param message the reason the request could not be processed
   * @param cause the cause
   */
  public ServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
