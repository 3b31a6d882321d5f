/*
 * Sets up a client from the headers of an HTTP request and writes the HTTP handshake reply for it
 * over an HTTPDuplexConnectionChannel. The constructor reads the client type, capabilities,
 * credentials and initial topics from request headers. The accept reply is a 200 response with a
 * transfer-encoding header and one chunk holding the formatted connection response. The reject
 * reply is a bare status line. Both replies reuse the channel's input buffer in the same order:
 * clear it, fill it, flip it, hand it to writeHandshakeResponse, then clear it again.
 */
package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.ClientType;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.connection.ConnectionCapabilities;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.ConnectionTypes;
import com.dortaria.diffusion.connection.HTTPDuplexConnectionChannel;
import com.dortaria.diffusion.connection.NIOConnectionDetails;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPRequest;
import com.dortaria.diffusion.nio.acceptor.ClientAcceptor;
import com.dortaria.diffusion.nio.buffers.ByteBuffers;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;

import java.nio.ByteBuffer;

public final class HTTPDuplexClient extends NIOClient {


    private final static String NOT_AUTHED_RESPONSE = "HTTP/1.1 111 Authentication rejected";

    public HTTPDuplexClient(HTTPRequest request, ClientAcceptor acceptor, HTTPDuplexConnectionChannel channel)
            throws DiffusionException {
        super(acceptor, channel);
        String type = request.getHeader("type");
        // The "type" header is first mapped to a connection type byte, and that byte is then
        // mapped to the ClientType used for this client.
        byte connectionType = ConnectionTypes.getHTTPClientType(type);
        ClientType clientType = ConnectionTypes.getClientType(connectionType);
        setClientType(clientType);
        setRemoteAddress(request.getRemoteAddress());

        // capabilities
        ConnectionCapabilities capabilities;
        String capabilityValue = request.getHeader("capabilities");
        // A request without a capabilities header gets NO_CAPABILITIES rather than an error.
        if (capabilityValue == null) {
            capabilities = ConnectionCapabilities.NO_CAPABILITIES;
        } else {
            try {
                // Byte.parseByte only accepts signed decimal values from -128 to 127. A value such
                // as "300" or "abc" throws here and is rethrown with the raw header text.
                capabilities = new ConnectionCapabilities(Byte.parseByte(capabilityValue));
            } catch (Exception ex) {
                throw new ConnectionException("Invalid capabilities value " + capabilityValue, ex);
            }
        }
        setCapabilities(capabilities);

        // username
        String userName = request.getHeader("username");
        // Credentials are set only when a username header exists. The password header is taken as
        // is and may be null.
        if (userName != null) {
            Credentials creds = new Credentials();
            creds.setUsername(userName);
            creds.setPassword(request.getHeader("password"));
            setCredentials(creds);
        }

        // topic(s)
        setInitialTopics(request.getHeader("topic"));

    }

    /**
     * @throws ConnectionException
     * @see NIOClient#setInitialRunner()
     */
    @Override
    protected void setInitialRunner() throws ConnectionException {
        // The runtime runner is installed straight away, with no separate initial stage for this
        // client.
        setRuntimeRunner();
    }

    /**
     * @see Client#getPacketOverhead()
     */
    @Override
    public int getPacketOverhead() {
        return 10;
    }

    /**
     * Write connected response
     * 
     * @throws ConnectionException
     */
    @Override
    protected void writeConnectResponse() throws ConnectionException {
        try {

            // get connection buffers
            HTTPDuplexConnectionChannel channel = (HTTPDuplexConnectionChannel) getChannel();
            ByteBuffer buffer = channel.getInputBuffer();
            // Clearing first makes the reply start at position 0 and overwrite any leftover input
            // bytes.
            buffer.clear();

            // add headers
            buffer.put(HTTPConstants.HTTP_200_RESPONSE_BYTES);;
            buffer.put(HTTPConstants.CRLF);
            buffer.put(HTTPConstants.TRANSFER_ENCODING_BYTES);
            buffer.put(HTTPConstants.CRLF);
            // The second CRLF ends the header block, so the chunk that follows is the body.
            buffer.put(HTTPConstants.CRLF);

            // write message response as a single chunk (hex size, CRLF, data, CRLF)
            PoolBuffer poolBuffer = ByteBuffers.getPool(2048).getBuffer();
            try {
                ByteBuffer response = poolBuffer.getByteBuffer();
                // The chunk size below is read from response.limit() and the whole response is
                // then copied. This relies on the formatted buffer being left ready for reading,
                // with its limit at the end of the data.
                NIOConnectionDetails.formatConnectionResponse(response, (byte) 100, getClientID());
                // The chunk size is written in hex, as chunked encoding requires; for example a
                // 26-byte response gives "1a".
                buffer.put(Integer.toString(response.limit(), 16).getBytes());
                buffer.put(HTTPConstants.CRLF);
                buffer.put(response);
                buffer.put(HTTPConstants.CRLF);
            } finally {
                // The pooled buffer is returned only after its bytes have been copied into the
                // channel buffer, or when copying fails.
                poolBuffer.recycle();
            }
            // Flipping sets the limit to the bytes written so far, so only the reply is sent.
            buffer.flip();

            // write handshake response
            channel.writeHandshakeResponse(buffer);

            // clear input buffers
            buffer.clear();

        } catch (Exception ex) {
            // Any failure here is wrapped, including a BufferOverflowException when the reply does
            // not fit in the input buffer.
            throw new ConnectionException("Unable to write connection response", ex);
        }
    }

    /**
     * Write rejected response
     * 
     * @throws ConnectionException
     */
    @Override
    protected void writeRejectResponse() throws ConnectionException {
        try {

            // get connection buffers
            HTTPDuplexConnectionChannel channel = (HTTPDuplexConnectionChannel) getChannel();
            ByteBuffer buffer = channel.getInputBuffer();
            buffer.clear();
            // The rejection is only the status line and a CRLF, with no headers or body.
            buffer.put(NOT_AUTHED_RESPONSE.getBytes());
            buffer.put(HTTPConstants.CRLF);
            buffer.flip();

            // write handshake response
            channel.writeHandshakeResponse(buffer);

            // clear input buffers
            buffer.clear();

        } catch (Exception ex) {
            throw new ConnectionException("Unable to write rejection response", ex);
        }
    }

}
