package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.ServerConnection;

/**
 * A {@link ConnectionDetailsListener} handles notification of the acquisition
 * of connection details from a Diffusion server that is exhausted. Supply such
 * a listener with the {@link ConnectionDetails} in order to acquire connections
 * dynamically.
 */
@Deprecated
public interface ConnectionDetailsListener
{

  /**
   * Called following the acquisition of details of alternative connection
   * endpoints from a server that can no longer supply connections because it is
   * exhausted.
   * 
   * @param exhaustedServerConnection The {@link ServerConnection} that is
   *          exhausted and from which details were sourced.
   * @param newConnectionDetails The {@link ServerDetails} that were acquired.
   */
  void connectionDetailsAcquired(ServerConnection exhaustedServerConnection, ServerDetails newConnectionDetails);

  /**
   * Called when the exhausted server that has supplied connection details has
   * no further sources of connection details.
   * 
   * @param exhaustedServerConnection The {@link ServerConnection} that is
   *          exhausted from which server details were obtained.
   */
  void connectionSequenceExhausted(ServerConnection exhaustedServerConnection);
}
