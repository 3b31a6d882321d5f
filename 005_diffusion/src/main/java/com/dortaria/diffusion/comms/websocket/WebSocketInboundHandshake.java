package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.server.AbstractInboundHandshake;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.utils.Base64;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.FastEncoder;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

import net.jcip.annotations.Immutable;

/**
 * Inbound handshake response formatter for web sockets.
 */
@Immutable
public final class WebSocketInboundHandshake extends AbstractInboundHandshake {
    private final String webSocketKey;

    /**
     * @param webSocketKey the key sent by the client
     * @param isCookieDisabled if cookies are disabled
     */
    public WebSocketInboundHandshake(ByteSink channel, String webSocketKey, boolean isCookieDisabled, long writeTimeout, int requestBytes) {
        super(channel, isCookieDisabled, writeTimeout, requestBytes);
        this.webSocketKey = webSocketKey;
    }

    @Override
    protected void formatResponse(final IBytesOutputStream stream, ConnectionResponse response) {
        try {
        writeMostHeaders(stream, webSocketKey);
        setCookieHeader(response, stream);
        stream.write(HTTPConstants.CRLF);

        // Write the websocket frame header (final binary frame) followed by
        // the payload length
        stream.write((byte) 0x82);

        final IBytesOutputStream payload = formatPlainResponse(response);
        writeWSFrameLength(stream, payload.length());

        payload.copyTo(stream);
        } catch (IOException e) {
            // Not possible
            throw new AssertionError(e);
        }
    }

    private static void writeWSFrameLength(OutputStream out, int length) throws IOException {
        if (length < 126) {
            out.write((byte) length);
        } else if (length < 0x10000) {
            out.write(0x7E);
            IOUtils.writeShortBigEndian(out, (short) length);
        } else {
            out.write(0x7F);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);
            IOUtils.writeIntBigEndian(out, length);
        }
    }

    private static void writeMostHeaders(IBytesOutputStream stream, String webSocketKey) {
        // Write the HTTP response headers that are the same for JSON and MQTT
        try {
            stream.write(WebSocketConstants.WEB_SOCKET_HTTP_RESPONSE_V10_CRLF_BYTES);
            stream.write(WebSocketConstants.UPGRADE_CRLF_BYTES);
            stream.write(WebSocketConstants.CONNECTION_CRLF_BYTES);

            final MessageDigest messageDigest = WebSocketConstants.HTTP_SHA1.get();
            messageDigest.update(CharsetUtils.stringToASCII(webSocketKey));
            messageDigest.update(WebSocketConstants.WEBSOCKET_GUID_BYTES);

            stream.write(WebSocketConstants.WEBSOCKET_ACCEPT_BYTES);
            FastEncoder.asciiEncode(Base64.encode(messageDigest.digest()), stream);
            stream.write(HTTPConstants.CRLF);
        } catch (IOException e) {
            // Not possible.
            throw new AssertionError(e);
        }
    }

    /**
     * Write the HTTP upgrade response headers for MQTT to the given stream.
     */
    public static void writeMQTTUpgradeResponseHeaders(IBytesOutputStream stream, String webSocketKey) {
        // Write the HTTP response headers that are the same for JSON and MQTT
        writeMostHeaders(stream, webSocketKey);

        // Add the MQTT sub-protocol header.
        stream.write(ServerHTTPConstants.SEC_WEBSOCKET_PROTOCOL_MQTT_HEADER_BYTES);
        stream.write(HTTPConstants.CRLF);
    }
}
