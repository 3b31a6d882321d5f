/*
 * Acceptor for client connections. Each connection it creates is a TCPClient, over an
 * SSLConnectionChannel when an SSL context has been set. A policy configured for the connector
 * turns on policy request handling. Closing also closes every client whose acceptor is this one,
 * and stopIfPossible closes only once no such client remains.
 */
package com.dortaria.diffusion.nio.acceptor;

import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.clients.ClientManager;
import com.dortaria.diffusion.clients.TCPClient;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.connection.SSLConnectionChannel;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.nio.NIOInboundConnection;
import com.dortaria.diffusion.nio.PolicyRequestHandler;
import com.dortaria.diffusion.nio.connectors.Connector;
import com.dortaria.diffusion.properties.ConnectorsProperties;

import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;

public final class ClientAcceptor extends Acceptor {
	/**
	 * Null means plain channels; it is read each time a channel is created, so a change affects
	 * only later connections.
	 */
	private SSLContext theSSLContext;
	
	public ClientAcceptor(
		final Connector connector,
		final String name) throws DiffusionException {
		super(connector, name);
		// A null result leaves the policy handler unset, so policy requests are not answered.
		final byte[] policy = ConnectorsProperties.getConnectorPolicy(
			connector.getConnectorType(), connector.getConnectorId());
		if (policy != null) {
			setPolicyRequestHandler(new PolicyRequestHandler(policy));
			getLogger().fine(this + " - Loaded Policy File");
		}
	}

    public void setSSLContext(final SSLContext sslContext) {
        theSSLContext = sslContext;
    }
    
    public void close() {
        super.close();
        
        // Matches clients by equality with their acceptor and closes them with SERVER_CLOSING.
        for (final Client client : ClientManager.getClients()) {
            final ClientImpl clientImpl = (ClientImpl) client;
            if (this.equals(clientImpl.getAcceptor())) {
                clientImpl.close(ClientCloseReason.SERVER_CLOSING);
            }
        }
    }
    
	NIOConnectionChannel createConnectionChannel(SocketChannel channel)
		throws ConnectionException {
        if (theSSLContext != null) {
            // The handshake runs here, on the selector thread, before the channel is registered.
            final NIOConnectionChannel wrapper = new SSLConnectionChannel(
				channel, getInputBufferPool(), theSSLContext);
            ((SSLConnectionChannel) wrapper).handShake();
            return wrapper;
        }
		return super.createConnectionChannel(channel);
	}

	NIOInboundConnection createConnection(NIOConnectionChannel wrapper)
		throws ConnectionException {
		return new TCPClient(this, wrapper);
	}
    
    /**
     * Returns at the first client still attached. Otherwise it calls super.close, which closes the
     * selector without closing clients.
     */
    public void stopIfPossible() {
        for (final Client client : ClientManager.getClients()) {
            final ClientImpl clientImpl = (ClientImpl) client;
            if (this.equals(clientImpl.getAcceptor())) {
                return; //still clients connected to this acceptor
            }
        }
        super.close();
    }
}
