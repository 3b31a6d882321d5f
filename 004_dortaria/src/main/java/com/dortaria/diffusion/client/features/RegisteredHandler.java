package com.dortaria.diffusion.client.features;

/**
 * The result of a session registering a handler for operations on that session.
 */
public interface RegisteredHandler {

  /**
   * Remove any stored reference to the handler this object was returned for. After this operation the handler will not
   * receive any further notifications.
   */
  void close();
}
