package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.clients.ClientImpl;

/**
 * Used by ClientManager to issue keepalive pings on client connections.
 */

public final class ClientManagerPingHelper implements RunnableTask
{
  /** connector name */
  private final String theConnectorName;

  /**
   * Create a wrapper task for clients on a connector. 
   * @param name
   */
  public ClientManagerPingHelper(String name)
  {
    // Only the name is kept. Each run looks up the connector's clients again, so clients that
    // connect later are checked too.
    theConnectorName      = name;
  }
  
  /**
   * Run the ping task on clients for this connector.
   */
  public void run()
  {
    // Get all clients on the specified connector and check them ...
    for (Client client : ClientManagerInstance.INSTANCE.getClients(theConnectorName))
    {
      ((ClientImpl)client).checkConnection();
    }
  }
}
