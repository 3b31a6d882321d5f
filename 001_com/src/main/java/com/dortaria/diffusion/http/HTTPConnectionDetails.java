package com.dortaria.diffusion.http;

import com.dortaria.diffusion.api.ClientType;
import com.dortaria.diffusion.clients.HttpClient;
import com.dortaria.diffusion.connection.ConnectionDetails;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.ConnectionTypes;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.nio.acceptor.ClientAcceptor;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection details for HTTP and HTTPS connections.
 *
 */
public abstract class HTTPConnectionDetails extends ConnectionDetails {
    /**
     * The request processed to create the details.
     */
    private HTTPRequest theRequest;

    /**
     * The client type for the connection details.
     */
    private ClientType theClientType;

    /** Create the connection details.
     *
     * @param aRequest the request to process.
     * @throws DiffusionException if there is an error
     */
    public HTTPConnectionDetails(final HTTPRequest aRequest)
            throws DiffusionException {
        theRequest = aRequest;

        final int aCommand = getCommand();
        // Command 0 is a connection request
        if (aCommand == 0) {
            parseCredentials();

            theClientType = processClientType();
        }
    }

    /**
     * Process information regarding the client type
     *
     * @return the client type
     */
    ClientType processClientType() {
        String type = theRequest.getHeader("type");

        if (type == null) {
            type = "B";
        }

        final byte connectionType = ConnectionTypes.getHTTPClientType(type);

        ClientType ct = ConnectionTypes.getClientType(connectionType);
        if (ct == null) {
            ct = ClientType.HTTP_BROWSER;
        }

        return ct;
    }

    /**
     * The value to set as the timeout for the transport
     *
     * @return the timeout value
     */
    public final long getTransportTimeoutValue() {
        return getTimeoutValue();
    }

    /** Return the request created from the data stream
     *
     * @return the request
     */
    public final HTTPRequest getRequest() {
        return theRequest;
    }

    /**
     * The remote IP address
     *
     * @return the remote ip address
     */
    public final String getRemoteIPAddress() {
        return theRequest.getRemoteAddress();
    }

    /**
     * Return the headers as a list of strings.
     *
     * @return the headers as a list of strings.
     */
    public final List<String> getUserHeaderList() {
        final ArrayList<String> headers = new ArrayList<String>();

        final String tmpHeaders = getUserHeaders();
        if (tmpHeaders != null) {
            final String[] possibleHeaders = tmpHeaders.split("\u0002");
            for (final String header : possibleHeaders) {
                headers.add(header);
            }
        }

        return headers;
    }

    /**
     * Set the client type to the provided
     *
     * @param aClientType the client type
     */
    public void setClientType(final ClientType aClientType) {
        theClientType = aClientType;
    }

    /**
     * Return the client type
     *
     * @return the client type
     */
    public ClientType getClientType() {
        return theClientType;
    }

    /**
     * The command for the connection details
     *
     * @return the command
     * @throws DiffusionException if there is an error
     */
    public abstract int getCommand() throws DiffusionException;

    /**
     * The provided client ID.
     *
     * @return the client id or <code>null</code> if one isn't provided.
     */
    public abstract String getClientIDValue();

    /**
     * The topic reference
     *
     * @return the topic reference
     */
    public abstract String getTopicValue();

    /**
     * The data to process
     *
     * @return the data
     */
    public abstract String getData();

    /**
     * Read out the headers
     *
     * @return a combined string of the headers.
     */
    public abstract String getUserHeaders();

    /**
     * Write out a connected response
     *
     * @param anAdditionalHeaders any additional headers to add to the response
     */
    @Override
    public abstract void writeConnectedResponse(String... anAdditionalHeaders)
            throws ConnectionException;

    /**
     * Write out a rejected response.
     *
     * @throws ConnectionException if the response cannot be written
     */
    @Override
    public abstract void writeRejectedResponse() throws ConnectionException;

    /**
     * Write out an aborted response.
     *
     * @throws DiffusionException if the response cannot be written
     */
    public abstract void writeAbortedResponse() throws DiffusionException;

    /**
     * Create the client
     *
     * @param anAcceptor the acceptor that accepted the connection
     * @return the client instance
     * @throws DiffusionException if there is an error when creating the client
     */
    public abstract HttpClient createClient(final ClientAcceptor anAcceptor)
            throws DiffusionException;

    /**
     * Return the connection timeout value
     *
     * @return the timeout value
     */
    abstract protected long getTimeoutValue();

    /**
     * Parse the credentials
     */
    abstract void parseCredentials();

    /**
     * Return the sequence number
     *
     * @return the sequence number
     */
    public abstract int getSequenceNumber() throws DiffusionException;
}
