/*
 * Server side of the HTTP duplex handshake: writes the reply to a client's connection request onto
 * an NIO channel. On success it sends a 200 status with chunked transfer encoding and puts the
 * formatted connection response into one chunk. On failure it sends a bare status line whose code
 * is the response type. The client handshake in this package requires the 200 status, or looks for
 * 111 in the status line to detect a rejection.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionProtocol;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPDuplexClientInboundHandshake implements InboundHandshake
{
    /**
     * Logger instance.
     */
    private static final Logger LOG = LoggerFactory.getLogger(HTTPDuplexClientInboundHandshake.class);

    /**
     * Response string for Duplex Not Authenticated responses.
     */
    private static final String DUPLEX_NOT_AUTHED_RESPONSE =
        "HTTP/1.1 " + Byte.toString((byte) 111) + " Authentication rejected";

    /**
     * Channel.
     */
    private final NIOBufferedChannel theChannel;

    /**
     * Constructor.
     *
     * @param theChannel the channel to use.
     */
    public HTTPDuplexClientInboundHandshake(NIOBufferedChannel theChannel) {

        this.theChannel = theChannel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeConnectedResponse(boolean isReconnection,
                                       String... extraData)
        throws ConnectionException {

        try {
            // The buffer is fixed at 2048 bytes; if the headers plus a large connection response
            // do not fit, the overflow exception is wrapped in the ConnectionException below.
            ByteBuffer output = ByteBuffer.allocate(0x800);

            // Put output buffer into chunked encoding mode.
            output.put(HTTPConstants.HTTP_200_RESPONSE_BYTES);
            output.put(HTTPConstants.CRLF);
            output.put(HTTPConstants.TRANSFER_ENCODING_BYTES);
            output.put(HTTPConstants.CRLF);
            // The second CRLF ends the header block, so everything after it is body.
            output.put(HTTPConstants.CRLF);

            // Now write the chunks for all the data.
            byte responseType = 100;

            if (isReconnection) {
                // Reconnections are answered with type 105 and first connections with 100.
                responseType = 105;
            }

            // Its limit becomes the chunk-size line, written in hexadecimal as chunked encoding
            // requires; for example, a 26-byte response gives "1a".
            ByteBuffer responseBuffer = ConnectionProtocol.formatConnectionResponse(responseType, extraData);

            // Length of next chunk.
            output.put(Integer.toString(responseBuffer.limit(), 16).getBytes());
            output.put(HTTPConstants.CRLF);
            // The chunk data is followed by CRLF, and no zero-size chunk is written, so the
            // chunked body stays open.
            output.put(responseBuffer);
            output.put(HTTPConstants.CRLF);
            // Flip so that only the bytes written are sent.
            output.flip();
            theChannel.write(output);
        } catch (Exception ex) {
            throw new ConnectionException("Unable to write connection response", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeConnectFailedResponse(byte responseType) {

        try {
            ByteBuffer output = ByteBuffer.allocate(100);

            // Type 111 gets the fixed rejection line, which the client handshake detects by
            // looking for 111. Any other type becomes the status code of a Connection Failed line;
            // for example, type 3 gives "HTTP/1.1 3 Connection Failed".
            if (responseType == 111) {
                output.put(DUPLEX_NOT_AUTHED_RESPONSE.getBytes());
            } else {

                final String responseString = "HTTP/1.1 " + Byte.toString(responseType) + " Connection Failed";

                output.put(responseString.getBytes());
            }

            // Only one CRLF follows the status line, and no headers are written.
            output.put(HTTPConstants.CRLF);
            output.flip();
            theChannel.write(output);
        } catch (Exception ex) {
            // Write failures are not rethrown; they show only in debug logging.
            if (LOG.isDebugEnabled()) {
                LOG.debug("HTTP Duplex Handshake - Failure writing rejection response", ex);
            }
        }
    }
}
