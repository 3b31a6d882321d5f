package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.features.ServerHandler;
import com.dortaria.diffusion.client.security.authentication.AuthenticationHandler;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;

import java.util.Set;

/**
 * A control interface for client authentication.
 *
 */
public interface AuthenticationControl extends Feature {
  /**
   * Set a handler for authenticating sessions.
   *
   * @param name The name of the authentication handler.
   * @param authenticationRoles The session details to be supplied to the handler.
   * @param handler a {@link ControlAuthenticationHandler} to handle
   * authentication.
   * @throws IllegalArgumentException if the parameters are not valid.
   * @throws SessionClosedException if the session has been closed.
   */
  void setAuthenticationHandler(
      String name,
      Set<SessionDetails.DetailType> authenticationRoles,
      ControlAuthenticationHandler handler)
      throws IllegalArgumentException, SessionClosedException;

  /**
   * Callback interface for {@link AuthenticationControl} authentication handlers.
   *
   * @see AuthenticationControl#setAuthenticationHandler(String, Set, ControlAuthenticationHandler)
   */
  interface ControlAuthenticationHandler extends AuthenticationHandler,
                                                 ServerHandler {
  }
}
