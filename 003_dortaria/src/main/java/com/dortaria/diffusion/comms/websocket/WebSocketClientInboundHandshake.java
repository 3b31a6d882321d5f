/*
 * Writes the server's reply to a WebSocket upgrade request for the older, pre-version-10
 * handshakes, taking headers, body and channel from the stored request. Both public methods fill
 * one 1024-byte buffer with the headers from populateResponseBuffer. They then append one frame
 * that starts with byte 0 and ends with byte 255, flip the buffer and write it to the request's
 * channel. When the request carries sec-websocket-key1, a 16-byte MD5 answer follows the blank
 * line, ahead of the frame.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.http.WebSocketConstants;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.utils.MD5Utils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An inbound connection for a web socket connection.
 *
 */
public class WebSocketClientInboundHandshake implements InboundHandshake {
    private static final Logger LOG =
        LoggerFactory.getLogger(WebSocketClientInboundHandshake.class);

    /**
     * Supplies the headers, the body used as the third key, the URI for the location header and
     * the channel every response goes to.
     */
    private final HTTPRequestImpl theRequest;
    /**
     * When true, the location header uses wss even if the request itself is not secure.
     */
    private final boolean isSecureResponse;

    /**
     * Construct.
     *
     * @param request
     *            - The HTTP request that is initiating the web socket
     *            connection
     * @param secureResponse
     *            - does the response need to use a secure URI.
     */
    public WebSocketClientInboundHandshake(
        HTTPRequestImpl request,
        boolean secureResponse) {

        theRequest = request;
        isSecureResponse = secureResponse;
    }

    /**
     * data[0] is the client ID and is sent both as the Set-Cookie value and inside the frame.
     * Passing no data, overflowing 1024 bytes or failing to write all surface as a
     * ConnectionException. Example: reconnected=true and ID "ab" give the frame 0, '4', 2,
     * '1','0','5', 2, 'a','b', 255.
     */
    @Override
    public void writeConnectedResponse(boolean reconnected, String... data)
        throws ConnectionException {
        try {
            final ByteBuffer buffer = ByteBuffer.allocate(1024);

            populateResponseBuffer(buffer, data[0]);

            buffer.put((byte) 0);
            buffer.put("4".getBytes());
            buffer.put((byte) 2);
            String responseCode = "100";
            if (reconnected) {
                responseCode = "105";
            }
            buffer.put(responseCode.getBytes());
            buffer.put((byte) 2);
            buffer.put(data[0].getBytes());
            buffer.put((byte) 255);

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
     * No Set-Cookie is written because there is no client ID, and the code goes out as decimal
     * text, so 5 becomes "5". Failures are only logged as warnings.
     */
    @Override
    public void writeConnectFailedResponse(byte responseCode) {
        try {
            final ByteBuffer buffer = ByteBuffer.allocate(1024);

            populateResponseBuffer(buffer, null);

            buffer.put((byte) 0);
            buffer.put((Byte.toString(responseCode)).getBytes());
            buffer.put((byte) 255);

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

    private void populateResponseBuffer(ByteBuffer buffer,
        String clientID) {
        buffer.put(WebSocketConstants.WEB_SOCKET_HTTP_RESPONSE_BYTES);
        buffer.put(HTTPConstants.CRLF);

        buffer.put(WebSocketConstants.UPGRADE_BYTES);
        buffer.put(HTTPConstants.CRLF);

        buffer.put(WebSocketConstants.CONNECTION_BYTES);
        buffer.put(HTTPConstants.CRLF);

        buffer.put(WebSocketConstants.DIFFUSION_WEB_SOCKET_PROTOCOL);
        buffer.put(HTTPConstants.CRLF);

        if (clientID != null) {
            buffer.put(HTTPConstants.SET_COOKIE_HEADER);
            buffer.put(clientID.getBytes());
            buffer.put(HTTPConstants.CRLF);
        }

        // The presence of sec-websocket-key1 selects the keyed handshake with the Sec- prefixed
        // origin and location headers. Without it the unprefixed headers are written and no digest
        // follows.
        if (theRequest.getHeader("sec-websocket-key1") != null) {
            buffer.put(WebSocketConstants.SEC_WEBSOCKET_ORIGIN_BYTES);
            buffer.put(theRequest.getHeader("origin").getBytes());
            buffer.put(HTTPConstants.CRLF);

            buffer.put(WebSocketConstants.SEC_WEBSOCKET_LOCATION_BYTES);
            buffer.put(getLocationResponse().getBytes());
            buffer.put(HTTPConstants.CRLFCRLF);

            // Only the low 32 bits of each key value are used, written big-endian into bytes 0-3
            // and 4-7.
            long key1 =
                getSecurityKeyValue(theRequest.getHeader("sec-websocket-key1"));
            long key2 =
                getSecurityKeyValue(theRequest.getHeader("sec-websocket-key2"));
            byte[] key3 = theRequest.getContent();
            byte[] hixieKey = new byte[16];

            hixieKey[0] = (byte) ((key1 >> 24) & 0xff);
            hixieKey[1] = (byte) ((key1 >> 16) & 0xff);
            hixieKey[2] = (byte) ((key1 >> 8) & 0xff);
            hixieKey[3] = (byte) (key1 & 0xff);

            hixieKey[4] = (byte) ((key2 >> 24) & 0xff);
            hixieKey[5] = (byte) ((key2 >> 16) & 0xff);
            hixieKey[6] = (byte) ((key2 >> 8) & 0xff);
            hixieKey[7] = (byte) (key2 & 0xff);

            // Bytes 8-15 are the first eight bytes of the request body; a shorter body makes
            // arraycopy throw.
            System.arraycopy(key3, 0, hixieKey, 8, 8);

            // The MD5 of these 16 bytes is placed straight after the blank line, before the frame.
            final MessageDigest algorithm = MD5Utils.DIGESTS.get();
            algorithm.update(hixieKey);
            final byte[] messageDigest = algorithm.digest();

            buffer.put(messageDigest);
        }
        else {
            buffer.put(WebSocketConstants.WEBSOCKET_ORIGIN_BYTES);
            buffer.put(theRequest.getHeader("origin").getBytes());
            buffer.put(HTTPConstants.CRLF);

            buffer.put(WebSocketConstants.WEBSOCKET_LOCATION_BYTES);
            buffer.put(getLocationResponse().getBytes());
            buffer.put(HTTPConstants.CRLFCRLF);
        }
    }

    /**
     * Concatenates every digit of the header and divides by the count of spaces using integer
     * division, ignoring other characters. Example: "12 a 34" gives 1234 and 2 spaces, so 617.
     * With no spaces the number is returned undivided; with no digits parseLong throws
     * NumberFormatException.
     */
    private long getSecurityKeyValue(String keyValue) {
        long number = 0L;
        int numberOfSpaces = 0;

        final int len = keyValue.length();
        StringBuilder builder = new StringBuilder();
        char c;
        for (int i = 0; i < len; ++i) {
            c = keyValue.charAt(i);
            if (Character.isDigit(c)) {
                builder.append(c);
            }
            else if (c == ' ') {
                ++numberOfSpaces;
            }
        }

        number = Long.parseLong(builder.toString());

        if (numberOfSpaces == 0) {
            return number;
        }
        else {
            return number / numberOfSpaces;
        }
    }

    private String getLocationResponse() {
        final StringBuilder uriBuilder = new StringBuilder(50);
        if (theRequest.isSecure() || isSecureResponse) {
            uriBuilder.append("wss");
        }
        else {
            uriBuilder.append("ws");
        }
        uriBuilder.append("://");
        uriBuilder.append(theRequest.getHeader("host"));
        uriBuilder.append(theRequest.getURI().getURI());
        return uriBuilder.toString();
    }
}
