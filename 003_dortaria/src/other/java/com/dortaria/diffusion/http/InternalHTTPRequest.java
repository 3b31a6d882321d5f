package com.dortaria.diffusion.http;

import com.dortaria.diffusion.api.webserver.HTTPRequest;

/**
 * A HTTP request received from a client.
 *
 * @see HTTPRequest
 */
public interface InternalHTTPRequest extends HTTPRequest {

  /**
   * @return The HTTP method.
   */
  HTTPMethod getMethod();

}
