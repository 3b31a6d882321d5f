package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.ClientType;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.ConnectionTypes;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.connection.NIOConnectionDetails;
import com.dortaria.diffusion.nio.NIOConnectionConnectRunner;
import com.dortaria.diffusion.nio.acceptor.ClientAcceptor;

/**
 * Client end point for connections received via TCP
 */
public final class TCPClient extends NIOClient
{
    /*
     * Connection details
     */
    private NIOConnectionDetails theConnectionDetails;


    /**
     * Constructor
     * 
     * @param acceptor    ClientAcceptor used for accepting clients
     * @param channel    NIOConnectionChannel
     * @throws ConnectionException    if a connection exception occurs
     */
    public TCPClient(
        final ClientAcceptor acceptor,
        final NIOConnectionChannel channel)
    throws ConnectionException
    {
        // The superclass constructor calls setInitialRunner before theConnectionDetails is
        // assigned, so that method must not use theConnectionDetails.
        super(acceptor, channel);

        /*
         * Update the remote address
         */
        setRemoteAddress(channel.getRemoteAddress());

        /*
         * Create the connection details instance
         */
        theConnectionDetails = new NIOConnectionDetails(channel);
    }


    /**
     * Set the initial connection runner (used to complete the connection and to process the accept).
     * 
     * @throws ConnectionException    if a connection exception occurs
     */
    @Override
    protected void setInitialRunner() throws ConnectionException
    {
        // getChannel is usable here because NIOClient assigns the channel before it calls
        // setInitialRunner.
        setRunner(new NIOConnectionConnectRunner(this, getChannel()));
    }


    /**
     * TCP client packets have no overhead
     */
    @Override
    public int getPacketOverhead() {
        // With zero overhead, sendMessages packs messages until their own lengths alone fill the
        // output buffer.
        return 0;
    }


    /**
     * Complete any preparation for accepting the connection
     */
    @Override
    protected void prepareAccept() throws ConnectionException
    {
        /*
         * Check the accept
         */
        theConnectionDetails.acceptConnection();

        /*
         * Initialise the client type based on the connection type
         */
        ClientType clientType = ConnectionTypes.getClientType(theConnectionDetails.getConnectionType());
        // A connection type with no matching client type rejects the connection with a
        // ConnectionException.
        if (clientType == null)
        {
            throw new ConnectionException("Invalid connection type " + theConnectionDetails.getConnectionType());
        }

        setClientType(clientType);

        /*
         * Set the credentials and client capabilities that this client connected with
         */
        setCredentials(theConnectionDetails.getCredentials());
        setCapabilities(theConnectionDetails.getCapabilities());

        /*
         * Store the initial subscription topic set
         */
        setInitialTopics(theConnectionDetails.getDataItem(0));
    }


    /**
     * Write the connect response
     */
    @Override
    protected void writeConnectResponse() throws ConnectionException
    {
        // The input buffer is cleared after the response is written, so the connect request bytes
        // are not read again as a message.
        theConnectionDetails.writeConnectedResponse(getClientID());

        /*
         * Clear the input buffer ready for the next data from the client
         */
        getChannel().getInputBuffer().clear();
    }


    /**
     * Write the reject response
     */
    @Override
    protected void writeRejectResponse() throws ConnectionException
    {
        // Only the channel is closed here; close(reason) is not called, so this method does not
        // unregister from the acceptor.
        theConnectionDetails.writeRejectedResponse();

        /*
         * Close the connection channel
         */
        getChannel().close();
    }
}
