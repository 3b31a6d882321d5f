package com.dortaria.diffusion.api.whois;

import com.dortaria.diffusion.api.APIException;

/**
 * Provides access to the WhoIs details for a socket session.
 */
public interface WhoIsProvider {

  /**
   * Gets the WhoIs details for the specified client address. 
   * 
   * @param address the client address
   * @param details the session details to attach the whois to 
   *                (updates in-line)
   * @throws APIException if there are connection issues
   * 
   * @see WhoIsDetails
   */
  void whoIs(String address, WhoIsDetails details) throws APIException;

}
