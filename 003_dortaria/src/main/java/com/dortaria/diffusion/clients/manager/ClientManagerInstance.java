package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.ConnectionCategory;
import com.dortaria.diffusion.api.ConnectionType;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.licence.BootstrapConfig;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.publisher.events.ClientClosedEvent;
import com.dortaria.diffusion.publisher.events.ClientCredentialsEvent;
import com.dortaria.diffusion.statistics.ClientConnectionStatistics;
import com.dortaria.diffusion.whois.geoip.GeoIPManager;
import com.dortaria.diffusion.whois.geoip.GeoIPManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client manager keeps track of all active clients.
 */

public enum ClientManagerInstance
{
  /** a single instance */
  INSTANCE;
  
  /** connected clients by client ID */
  private Map<String, ClientImpl> theClients = new ConcurrentHashMap<String, ClientImpl>(4, 0.75f, 1);

  
  /** reference to client statistics manager */
  private ClientConnectionStatistics theClientStatistics = new ClientConnectionStatistics();
  
  /** Track whether GeoIP lookup is enabled */
  private boolean isGeoIpEnabled;

  /** GeoIP lookups, made when enabled */
  private GeoIPManager theGeoIPManager;
  
  // Read the GeoIP setting from the server configuration ...
  private ClientManagerInstance()
  {  
    // The GeoIP setting is read once, when the enum instance is first used, so later configuration
    // changes do not affect it.
    isGeoIpEnabled = ConfigManager.getServerConfig().getGeoIp().isEnabled();
    if (isGeoIpEnabled) {
      theGeoIPManager = new GeoIPManagerImpl(ConfigManager.getServerConfig().getGeoIp(), BootstrapConfig.getDefault());
    }
  }
    
  /**
   * Kill the client statistics stuff ...
   */
  public void stop()
  {
    theClientStatistics.stopStatistics();
  }
    
  /**
   * Announce a new client.
   */
  public void clientConnected(ClientImpl client)
  {
    // Clients are keyed by ID. A second client with the same ID replaces the first in the map.
    theClients.put(client.getClientID(), client);
    // The client is already visible through getClient before statistics and GeoIP data are set.
    theClientStatistics.addClient(client);

    // Set GeoIP data
    if (isGeoIpEnabled) {

      client.setGeoIPData(theGeoIPManager.getGeoIPData(client.getRemoteAddress()));

    }

  }
  
  /**
   * Register client credentials.
   */
  public void clientCredentials(Client client, Credentials credentials)
  {    
    // Notify listeners ...
    if (ServerEventManager.hasClientListeners())
    {
      ServerEventManager.notify(new ClientCredentialsEvent(client, credentials));
    }
  }
    
  /**
   * Announce a client is gone.
   * @param client
   */
  public void clientClosed(Client client)
  {
    // Remove from client groups
    client.removeFromClientGroups();    

    // Statistics are updated before the ID check, so a client with a null ID still leaves the
    // statistics.
    theClientStatistics.removeClient(client);    
    
    String clientId = client.getClientID();
    if (clientId != null)
    {
      // Only the call that actually removes the entry notifies listeners, so closing the same
      // client twice raises at most one ClientClosedEvent.
      Client clientRemoved = theClients.remove(clientId);
      if (clientRemoved != null)
      {
        // Notify listeners ...
        if (ServerEventManager.hasClientListeners())
        {
          ServerEventManager.notify(new ClientClosedEvent(client));
        }        
      }
    }    
  }
    
  /**
   * Get a client by ID.
   * @param clientID
   */
  public ClientImpl getClient(String clientID)
  {
    // ConcurrentHashMap rejects null keys, so a null ID throws here rather than returning null.
    return (theClients.get(clientID));
  }
  
  /**
   * Create a client for a connector.
   * @param connectorConfig
   */
  public ClientImpl createClient(ConnectorConfig connectorConfig)
  {
    return (new ClientImpl(connectorConfig));
  }
  
    
  /**
   * Get all clients.
   * @return a list of all connected clients
   */
  public List<Client> getClients()
  {
    
    // Return an empty list if no clients are currently connected
    if (getNumberOfClients() == 0) return Collections.emptyList();

    // The result is a copy and does not change as clients come and go. The size check and the copy
    // are not atomic, so the copy can still be empty.
    return new ArrayList<Client>(theClients.values());
  }
  
  /**
   * Get client details.
   * @return A List of ClientDetails objects.
   */
  public List<ClientDetails> getClientDetails()
  {
    // ClientImpl values are listed directly as ClientDetails.
    return new ArrayList<ClientDetails>(theClients.values());
  }

  /**
   * Get the number of clients currently connected.
   * @return the number of connected clients
   */
  public int getNumberOfClients()
  {
    return (theClients.size());
  }
    
  /**
   * Get all clients of the specified type.
   * @param connectionType
   * @return the matching clients
   */
  public List<Client> getClients(ConnectionType connectionType)
  {
    
    // Return an empty list if no clients are currently connected
    if (getNumberOfClients() == 0) return Collections.emptyList();

    List<Client> clients = new ArrayList<Client>();
    ClientImpl client = null;

    // The values iterator is weakly consistent. A client added or removed during the loop may or
    // may not be included, and no ConcurrentModificationException is thrown.
    for (Iterator<ClientImpl> i = theClients.values().iterator(); i.hasNext(); )
    {
      client = i.next();
      if (client.getConnectionType().equals(connectionType)) clients.add(client);
    }
    return clients;
  }

  /**
   * Get all clients of the specified connection category.
   * @param category
   * @return the matching clients
   */
  public List<Client> getClients(ConnectionCategory category)
  {
    
    // Return an empty list if no clients are currently connected
    if (getNumberOfClients() == 0) return Collections.emptyList();

    List<Client> clients = new ArrayList<Client>();
    ClientImpl client = null;

    for (Iterator<ClientImpl> i = theClients.values().iterator(); i.hasNext(); )
    {
      client = i.next();
      // A client is included when its connection type belongs to the category, not only on an
      // exact type match.
      if (client.getConnectionType().isCategory(category)) clients.add(client);
    }
    return clients;
  }
  
  /**
   * Get all clients on the connector with the specified name.
   * @param connectorName
   * @return the matching clients
   */
  public List<Client> getClients(String connectorName)
  {
    
    // Return an empty list if no clients are currently connected
    if (getNumberOfClients() == 0) return Collections.emptyList();

    List<Client> clients = new ArrayList<Client>();
    ClientImpl client = null;

    for (Iterator<ClientImpl> i = theClients.values().iterator(); i.hasNext(); )
    {
      client = i.next();
      if (client.getConnectorName().equals(connectorName)) clients.add(client);
    }
    return clients;
  }
  
  
}
