package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.internal.connection.ConnectionDetailsImpl;
import com.dortaria.diffusion.api.internal.connection.HTTPServerDetailsImpl;
import com.dortaria.diffusion.api.internal.connection.TCPSSLServerDetailsImpl;
import com.dortaria.diffusion.api.internal.connection.TCPServerDetailsImpl;
import com.dortaria.diffusion.api.internal.connection.WebSocketServerDetailsImpl;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Factory methods for Connection Objects.
 */
public final class ConnectionFactory
{
	/**
	 * Holds only static factory methods, so it is never instantiated.
	 */
	private ConnectionFactory ()
	{
	}

	/**
	 * Creates a connection details object.
	 * 
	 * @return a connection details object
	 */
	public static ConnectionDetails createConnectionDetails()
	{
		return new ConnectionDetailsImpl();
	}

	/**
	 * Creates a connection details object for the given servers.
	 * 
	 * @param serverDetails Server details of servers used to establish connection.
	 * @return a connection details object
	 */
	public static ConnectionDetails createConnectionDetails(Collection<ServerDetails> serverDetails)
	{
		ConnectionDetails connectionDetails = new ConnectionDetailsImpl(serverDetails);
		return connectionDetails;
	}

	/**
	 * Creates a connection details object. If no urls are given, no server details are set on the created
	 * {@link ConnectionDetails}.
	 * 
	 * @param urls Diffusion URLs to connect to
	 * @return a connection details object
	 * @throws APIException Error parsing parameters
	 */
	public static ConnectionDetails createConnectionDetails(String... urls) throws APIException
	{
		ConnectionDetails connectionDetails = new ConnectionDetailsImpl();
		// A null or empty array leaves the details without servers rather than failing. One bad
		// URL aborts the whole call before any servers are set.
		if ( urls != null && urls.length > 0 )
		{
			ArrayList<ServerDetails> serverDetailsList = new ArrayList<ServerDetails>();
			for ( String url : urls )
			{
				serverDetailsList.add( createServerDetails( url ) );
			}
			connectionDetails.setServerDetails( serverDetailsList );
		}
		return connectionDetails;
	}

	/**
	 * Creates a connection details object. If no server details are given, none are set on the created
	 * {@link ConnectionDetails}.
	 * 
	 * @param serverDetails Server details of servers used to establish connection.
	 * @return a connection details object
	 */
	public static ConnectionDetails createConnectionDetails(ServerDetails... serverDetails)
	{
		ConnectionDetails connectionDetails = new ConnectionDetailsImpl();
		// A null or empty array leaves the details without servers. Entries are copied into a new
		// list in order, and null entries are kept.
		if ( serverDetails != null && serverDetails.length > 0 )
		{
			ArrayList<ServerDetails> serverDetailsList = new ArrayList<ServerDetails>();
			for ( ServerDetails serverDetailsEntry : serverDetails )
			{
				serverDetailsList.add( serverDetailsEntry );
			}
			connectionDetails.setServerDetails( serverDetailsList );
		}
		return connectionDetails;
	}

	/**
	 * Creates a {@link ServerDetails} object based on a url of the form scheme://host:port, where the scheme is
	 * dpt, dpts, or starts with http or ws.
	 * 
	 * @param url Diffusion URL
	 * @return Diffusion server details object
	 * @throws APIException Error parsing url
	 */
	public static ServerDetails createServerDetails(String url) throws APIException
	{
		try
		{
			String[] aux = url.split( ":" );
			if ( aux == null || aux.length < 2
				|| ( aux.length < 3 && !aux[0].startsWith( "http" ) && !aux[0].startsWith( "ws" ) ) )
			{
				throw new APIException( "Invalid Url: " + url );
			}
			String scheme = aux[0];
			String host = getClearHost( aux[1] );
			// dpt and dpts must match exactly. Any scheme beginning with http or ws, such as https
			// or wss, keeps the full URL.
			if ( scheme.equals( "dpt" ) )
			{
				return new TCPServerDetailsImpl( host, Integer.parseInt( aux[2] ) );
			}
			else if ( scheme.equals( "dpts" ) )
			{
				return new TCPSSLServerDetailsImpl( host, Integer.parseInt( aux[2] ) );
			}
			else if ( scheme.startsWith( "http" ) )
			{
				return new HTTPServerDetailsImpl( url );
			}
			else if ( scheme.startsWith( "ws" ) )
			{
				return new WebSocketServerDetailsImpl( url );
			}
			else
			{
				throw new APIException( "Invalid Scheme: " + scheme );
			}

		}
		catch ( Exception e )
		{
			// Any failure, including a null url, a host without "//" or a non-numeric port,
			// surfaces as an APIException with this message.
			throw new APIException( "Invalid Url: " + url );
		}
	}

	/**
	 * Strips the leading "//" left after splitting on ':'. Any other form is rejected.
	 */
	private static String getClearHost(String host) throws APIException
	{
		if ( host != null && host.startsWith( "//" ) )
		{
			return host.substring( 2 );
		}
		else
		{
			throw new APIException( "Invalid DiffusionURL host " + host );
		}
	}
}
