package com.dortaria.diffusion.api.client.service;

/**
 * A service topic listener handles service responses or errors.
 */
@Deprecated
public interface ServiceTopicListener {

  /**
   * Callback for handling service responses.
   */
  public void serviceResponse(ServiceTopicResponse response);

  /**
   * Callback for handling service errors.
   */
  public void serviceError(ServiceTopicError error);
}
