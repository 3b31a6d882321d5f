package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.internal.connection.ConnectionDetailsImpl;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Factory for creating {@link ConnectionDetails} and {@link ServerDetails}
 * instances.
 */
@Deprecated
public final class ConnectionFactory
{
  /**
   * Built once when the class is loaded, using the configured maximum message size. Every
   * createServerDetails call shares this instance, so the size read at first use applies to all
   * later calls.
   */
  private static final ServerDetailsFactory SERVER_DETAILS_FACTORY =
      new ServerDetailsFactory(ConfigManager.getConfig().getMaximumMessageSize());

  /**
   * Prevent instantiation.
   */
  private ConnectionFactory()
  {
  }

  /**
   * Creates a connection details instance without any server details. Use the
   * {@link ConnectionDetails#setServerDetails(Collection)} to pass the list of
   * preferred servers to connect to.
   * 
   * @return a {@link ConnectionDetails} with no Server Details.
   */
  public static ConnectionDetails createConnectionDetails()
  {
    final ConnectionDetails connectionDetails = new ConnectionDetailsImpl();

    return connectionDetails;
  }

  /**
   * Returns a new {@link ConnectionDetails} configured with the supplied
   * collection of server details.
   * 
   * @param serverDetails A collection of {@link ServerDetails} that defines
   *          the preference order of servers.
   * @return a {@link ConnectionDetails}.
   */
  public static ConnectionDetails createConnectionDetails(Collection<ServerDetails> serverDetails)
  {
    final ConnectionDetails connectionDetails = new ConnectionDetailsImpl(serverDetails);
    return connectionDetails;
  }


  /**
   * Returns a new {@link ConnectionDetails} configured with the supplied set of
   * URLs which are parsed to extract details of the preferred servers to
   * connect to.
   * 
   * @param urls The servers to be added as preferred connection endpoints for
   *          this connection.
   * @return a {@link ConnectionDetails}.
   * @throws APIException If an invalid URL is provided.
   */
  public static ConnectionDetails createConnectionDetails(String... urls) throws APIException
  {
    final ConnectionDetails connectionDetails = new ConnectionDetailsImpl();

    // A null or empty array leaves the details without server details, the same result as the
    // no-argument factory.
    if (urls != null && urls.length > 0)
    {
      final List<ServerDetails> serverDetailsList = new ArrayList<ServerDetails>();

      for (String url : urls)
      {
        // URLs are added in the order given, which becomes the preference order. The first invalid
        // URL aborts the whole call with an APIException.
        serverDetailsList.add(createServerDetails(url));
      }
      connectionDetails.setServerDetails(serverDetailsList);
    }
    return connectionDetails;
  }

  /**
   * Returns a new {@link ConnectionDetails} configured with the supplied set of
   * preferred {@link ServerDetails} to which connections should be attempted.
   * 
   * @param serverDetails A set of zero or more server details instances to
   *          which connections for this {@link ConnectionDetails} should
   *          connect.
   * @return a {@link ConnectionDetails}.
   */
  public static ConnectionDetails createConnectionDetails(ServerDetails... serverDetails)
  {

    final ConnectionDetails connectionDetails = new ConnectionDetailsImpl();

    // A null or empty array leaves the details without server details.
    if (serverDetails != null && serverDetails.length > 0)
    {
      final List<ServerDetails> serverDetailsList = new ArrayList<ServerDetails>();

      // Entries are copied as they are, in order, including any null entries.
      for (ServerDetails serverDetailsEntry : serverDetails)
      {
        serverDetailsList.add(serverDetailsEntry);
      }
      connectionDetails.setServerDetails(serverDetailsList);
    }
    return connectionDetails;
  }

  /**
   * Returns a new {@link ServerDetails} instance configured with the details of
   * the endpoint given by the URL provided.
   * 
   * @param url to denote the location of the server
   * @return A {@link ServerDetails} instance.
   * @throws APIException when the supplied URL is invalid.
   */
  public static ServerDetails createServerDetails(String url) throws APIException
  {
    try
    {
      // An IllegalArgumentException from the factory is rethrown as the checked APIException, with
      // the URL in the message and the original as cause. Other runtime exceptions pass through
      // unchanged.
      return SERVER_DETAILS_FACTORY.create(url);
    }
    catch (final IllegalArgumentException iae)
    {
      throw new APIException("Invalid URL: " + url, iae);
    }
  }
}
