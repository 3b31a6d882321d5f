package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.Credentials;

/**
 * Simple bean implementation of ClientDetails.
 * 
 */
public final class ClientDetailsImpl implements ClientDetails {

  /**
   * The client ID.
   */
  private final String theClientId;

  /**
   * The credentials.
   */
  private final Credentials theCredentials;

  /**
   * The client remote address.
   */
  private final String theRemoteAddress;

  /**
   * Constructor.
   * 
   * @param clientId the client ID.
   * @param credentials the client credentials.
   * @param remoteAddress the client remote address.
   */
  public ClientDetailsImpl(String clientId, Credentials credentials,
      String remoteAddress) {

    theClientId = clientId;
    theCredentials = credentials;
    theRemoteAddress = remoteAddress;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getClientID() {

    return theClientId;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public Credentials getCredentials() {

    return theCredentials;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getRemoteAddress() {

    return theRemoteAddress;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String toString() {

    // Produces "id@address [username=name, password=****]". The address part is left out when the
    // address is null, and the bracketed part when the credentials are null.
    StringBuilder sb = new StringBuilder();
    sb.append(theClientId);
    if (theRemoteAddress != null) {
      sb.append("@");
      sb.append(theRemoteAddress);
    }

    // Only the username is read from the credentials.
    if (theCredentials != null) {
      sb.append(" [username=");
      sb.append(theCredentials.getUsername());
      sb.append(", password=");
      // The password is masked so it never ends up in logs.
      sb.append("****");
      sb.append("]");
    }
    return sb.toString();
  }

}
