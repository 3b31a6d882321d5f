/*
 * Runs a publisher-server connection over NIO: on connect it performs the generic connector
 * handshake on the channel, passing the connection's topics as a string, and stores the returned
 * client ID on the connection. On close or loss it asks the server connection manager to handle
 * the lost connection first, and passes the event to the base handler only when that call returns
 * true.
 */
package com.dortaria.diffusion.api.internal.server;

import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.internal.nio.NIOServerConnectionHandler;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.GenericConnector;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.publisher.PublisherServerConnectionImpl;
import com.dortaria.diffusion.publisher.ServerConnectionManager;

/**
 * Nio handler for the server connection.
 */
public final class PublisherServerConnectionHandler
extends NIOServerConnectionHandler {

    private ServerConnectionManager theServerConnectionManager;

    public PublisherServerConnectionHandler( ServerConnectionManager serverConnectionManager , ServerConnectionImpl serverConnection ) {
        super(serverConnection ,null);
        theServerConnectionManager = serverConnectionManager;
    }

    @Override
    public void connect( NIOConnectionChannel channel )
    throws ConnectionException {
        // 16 is the connection type code for a publisher server client
        getConnection().setClientID( GenericConnector
            .connect( (byte) 16 , channel , null ,
                getConnection().getConnectionTopics().toString() ) );
    }

    @Override
    public void connectionClosed() {
        // The cast requires the handled connection to be a PublisherServerConnectionImpl,
        // otherwise it throws ClassCastException; a false result skips the base close handling.
        if ( theServerConnectionManager.handleLostConnection( (PublisherServerConnectionImpl) getConnection() ) ) {
            super.connectionClosed();
        }
    }

    @Override
    public void connectionLost() {
        // Uses the same manager check as connectionClosed, so both ways a connection ends reach
        // the base handler only with the manager's consent.
        if ( theServerConnectionManager.handleLostConnection( (PublisherServerConnectionImpl) getConnection() ) ) {
            super.connectionLost();
        }
    }

}
