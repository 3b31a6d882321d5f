package com.dortaria.diffusion.webserver;

import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.InternalURI;
import com.dortaria.diffusion.io.nio.ReadControlSource;

import java.nio.ByteBuffer;

/**
 * Interface for web server.
 *
 */
public interface WebServer {

	/**
	 * Process an HTTP request.
	 *
	 * @param connectionHandler
	 *            the HTTP connection.
	 * @param request
	 * @param buffer
	 * @return The {@link ReadControlSource.ReadControl} for the requester to use
	 */
	ReadControlSource.ReadControl processRequest(HTTPConnectionHandler connectionHandler, InternalHTTPRequest request, ByteBuffer buffer);

	/**
	 * The client exceeds the maximum allowed message size for the inbound stream
	 *
	 * @param clientManager the client manager
	 * @param headers the headers associated with the request
	 */
	void closeClientSessionOnMaxRequestSize(ClientManager clientManager, HTTPHeaders headers);

	/**
	 * Get the maximum accepted size for inbound HTTP requests to the given URI,
	 * falling back to the server's maximum message size.
	 *
	 * @return input request size
	 */
	int getMaxInboundRequestSize(InternalURI internalURI);

	/**
	 *
	 * @return <code>true</code> if the configured server has file services, <code>false</code> otherwise
	 */
	boolean hasFileService();
}
