/*
 * Writes the server's reply to a version 10 WebSocket upgrade request. Both public methods have
 * populateResponseBuffer write the status line, the upgrade headers, the Sec-WebSocket-Accept
 * value and an optional Set-Cookie. They then append a text frame built by
 * WebSocketClientMessageChannelV10.wrapTextFrame and write the flipped 1024-byte buffer to the
 * request's channel.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.http.WebSocketConstants;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.security.Base64;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An inbound connection for a web socket version 10 connection.
 *
 */
public class WebSocketClientInboundHandshakeV10 implements InboundHandshake {

    private static final Logger LOG = LoggerFactory.getLogger(
        WebSocketClientInboundHandshake.class);

    private final HTTPRequestImpl theRequest;

    /**
     * Construct.
     *
     * @param request
     *            - The HTTP request that is initiating the web socket
     *            connection
     */
    public WebSocketClientInboundHandshakeV10(HTTPRequestImpl request) {
        theRequest = request;
    }

    /**
     * data[0] is the client ID, sent as a cookie and inside the UTF-8 frame payload "4", 0x02,
     * "100", 0x02, ID. A missing ID, a buffer overflow or a write failure surfaces as a
     * ConnectionException.
     */
    @Override
    public void writeConnectedResponse(boolean reconnected, String... data)
        throws ConnectionException {
        try {

            final ByteBuffer buffer = ByteBuffer.allocate(1024);

            populateResponseBuffer(buffer, data[0]);

            final StringBuilder builder = new StringBuilder(50);
            builder.append("4");
            builder.append((char) 2);
            builder.append("100");
            builder.append((char) 2);
            builder.append(data[0]);

            WebSocketClientMessageChannelV10.wrapTextFrame(
                builder.toString().getBytes("UTF-8"),
                buffer);

            buffer.flip();

            theRequest.getChannel().write(buffer);
        }
        catch (Exception ex) {
            throw new ConnectionException(
                "Unable to write connection response",
                ex);
        }
    }

    /**
     * The payload is "4", 0x02, the code as decimal text, 0x02, "100", 0x02, so code 5 gives the
     * digits 4, 5 and 100 between separators. Failures are only logged as warnings.
     */
    @Override
    public void writeConnectFailedResponse(byte responseCode) {
        try {
            final ByteBuffer buffer = ByteBuffer.allocate(1024);

            populateResponseBuffer(buffer, null);

            final StringBuilder builder = new StringBuilder(50);
            builder.append("4");
            builder.append((char) 2);
            builder.append(Byte.toString(responseCode));
            builder.append((char) 2);
            builder.append("100");
            builder.append((char) 2);
            WebSocketClientMessageChannelV10.wrapTextFrame(
                builder.toString().getBytes("UTF-8"),
                buffer);

            buffer.flip();

            theRequest.getChannel().write(buffer);
        }
        catch (Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("COMMS_WEBSOCKET_WRITE_REJECTION_ERROR"),
                    ex);
            }
        }
    }

    /**
     * Ends with a bare CRLF that closes the headers, so the frame written next is the first body
     * byte.
     */
    void populateResponseBuffer(ByteBuffer buffer, String clientID) {
        buffer.put(WebSocketConstants.WEB_SOCKET_HTTP_RESPONSE_V10_BYTES);
        buffer.put(HTTPConstants.CRLF);

        buffer.put(WebSocketConstants.UPGRADE_BYTES);
        buffer.put(HTTPConstants.CRLF);

        buffer.put(WebSocketConstants.CONNECTION_BYTES);
        buffer.put(HTTPConstants.CRLF);

        // The accept value is the Base64 of SHA-1 over the client's key followed by
        // WebSocketConstants.WEBSOCKET_GUID; digest() also resets the MessageDigest for its next
        // use.
        final MessageDigest messageDigest = WebSocketConstants.HTTP_SHA1.get();

        try {
            messageDigest.update(
                theRequest.getHeader("sec-websocket-key").getBytes("UTF-8"));
            messageDigest.update(WebSocketConstants.WEBSOCKET_GUID);
            buffer.put(WebSocketConstants.WEBSOCKET_ACCEPT_BYTES);
            buffer.put(Base64.encodeAsBytes(messageDigest.digest()));
            buffer.put(HTTPConstants.CRLF);
        }
        catch (Exception ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Web socket response buffer populate failure", ex);
            }
        }

        if (clientID != null) {
            buffer.put(HTTPConstants.SET_COOKIE_HEADER);
            buffer.put(clientID.getBytes());
            buffer.put(HTTPConstants.CRLF);
        }

        buffer.put(HTTPConstants.CRLF);
    }
}
