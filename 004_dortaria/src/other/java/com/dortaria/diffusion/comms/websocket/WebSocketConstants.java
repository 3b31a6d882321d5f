package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;

/**
 * Constants used in WebSocket framing and handshaking reused across the system.
 *
 */
public final class WebSocketConstants {

    /**
     * Holds only constants and is never instantiated.
     */
    private WebSocketConstants() {
    }

    private static final Logger LOG =
            I18nLogger.getLogger(WebSocketConstants.class);

    /**
     * {@link MessageDigest} used by HTTP-based WebSocket handshakes.
     */
    public static final ThreadLocal<MessageDigest> HTTP_SHA1 = new ThreadLocal<MessageDigest>() {
        // Runs once per thread, on that thread's first get(). A MessageDigest keeps state while it
        // hashes, so each thread gets its own instance instead of sharing one across concurrent
        // handshakes.
        @Override
        protected MessageDigest initialValue() {
            MessageDigest digest = null;
            try {
                // The RFC 6455 handshake derives Sec-WebSocket-Accept by taking the SHA-1 of the
                // client key with WEBSOCKET_GUID appended, then base64-encoding it.
                digest = MessageDigest.getInstance("SHA1");
                digest.reset();
            } catch (NoSuchAlgorithmException ignore) {
                // The failure is only logged and not thrown.
                LOG.warn("HTTP_ALGORITHM_NOT_FOUND");
            }
            // May return null. ThreadLocal keeps a null initial value, so every later get() on
            // that thread also returns null, and callers must check for it.
            return digest;
        }
    };

    /**
     * WebSocket HTTP response line.
     */
    public static final String WEB_SOCKET_HTTP_RESPONSE_V10 = "HTTP/1.1 101 Switching Protocols";

    /**
     * WebSocket HTTP response line in ASCII bytes.
     */
    public static final byte[] WEB_SOCKET_HTTP_RESPONSE_V10_BYTES = CharsetUtils
            .stringToASCII(WEB_SOCKET_HTTP_RESPONSE_V10);

    /**
     * HTTP header line 'Upgrade: WebSocket' in ASCII bytes.
     */
    public static final byte[] UPGRADE_BYTES = CharsetUtils
            .stringToASCII("Upgrade: WebSocket");

    /**
     * HTTP header line 'Connection: Upgrade' in ASCII bytes.
     */
    public static final byte[] CONNECTION_BYTES = CharsetUtils
            .stringToASCII("Connection: Upgrade");

    /**
     * WebSocket header 'Sec-WebSocket-Version: 13' in ASCII bytes.
     */
    public static final byte[] SEC_WEBSOCKET_VERSION_HEADER_BYTES = CharsetUtils
            .stringToASCII("Sec-WebSocket-Version: 13");

    /**
     * HTTP header line 'Host:' in ASCII bytes.
     */
    public static final byte[] HOST_BYTES = CharsetUtils
            .stringToASCII("Host: ");

    /**
     * HTTP header line 'Origin:' in ASCII bytes.
     */
    public static final byte[] ORIGIN_BYTES = CharsetUtils
            .stringToASCII("Origin: ");

    /**
     * HTTP header line 'Sec-WebSocket-Origin:' in ASCII bytes.
     */
    public static final byte[] SEC_WEBSOCKET_ORIGIN_BYTES = CharsetUtils
            .stringToASCII("Sec-WebSocket-Origin: ");

    /**
     * HTTP header tag 'Sec-WebSocket-Accept:' as a String
     */
    public static final String WEBSOCKET_ACCEPT = "Sec-WebSocket-Accept:";

    /**
     * HTTP header tag 'Sec-WebSocket-Accept:' in ASCII bytes.
     */
    public static final byte[] WEBSOCKET_ACCEPT_BYTES = CharsetUtils
            .stringToASCII(WEBSOCKET_ACCEPT);

    /**
     * HTTP header tag 'Sec-WebSocket-Key:' in ASCII bytes.
     */
    public static final byte[] SEC_WEBSOCKET_KEY_BYTES = CharsetUtils
            .stringToASCII("Sec-WebSocket-Key: ");

    /**
     * Field added to web socket accept key calculation
     */
    public static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /**
     * Field added to web socket accept key calculation in byte form
     */
    public static final byte[] WEBSOCKET_GUID_BYTES = CharsetUtils
            .stringToASCII(WEBSOCKET_GUID);

    /**
     * HTTP header field for upgrade info ('upgrade').
     */
    public static final String UPGRADE_HEADER = "upgrade";

    /**
     * HTTP header field for origin info ('origin').
     */
    public static final String ORIGIN_HEADER = "origin";

    /**
     * Value of upgrade HTTP header for WebSocket upgrade ('WebSocket').
     */
    public static final String UPGRADE_HEADER_VALUE = "WebSocket";

    /**
     * WebSocket header ('sec-websocket-key').
     */
    public static final String SEC_WEBSOCKET_KEY = "sec-websocket-key";

    /**
     * WebSocket header ('sec-websocket-version').
     */
    public static final String SEC_WEBSOCKET_VERSION = "sec-websocket-version";

    /**
     * WebSocket header ('sec-websocket-origin').
     *
     * @deprecated This header is deprecated by rfc6455
     */
    @Deprecated
    public static final String SEC_WEBSOCKET_ORIGIN = "sec-websocket-origin";

    /**
     * Prefix for WebSocket headers.
     */
    public static final String SEC_WEBSOCKET_PREFIX = "sec-websocket-";

    /**
     * Flag introducing frame size of 8 bytes in WS protocol.
     */
    public static final byte PAYLOAD_LENGTH_SIZE8 = 127;

    /**
     * Flag introducing frame size of 2 bytes in WS protocol.
     */
    public static final byte PAYLOAD_LENGTH_SIZE2 = 126;

    /**
     * Byte mask for webSocket connection close command.
     */
    public static final byte CLOSE_OPCODE = 0x8;

    /**
     * Byte mask for 'ping' command.
     */
    public static final byte PING_OPCODE = 0x9;

    /**
     * Byte mask for 'pong' command.
     */
    public static final byte PONG_OPCODE = 0xA;

    /**
     * Byte mask for 'partial frame' command.
     */
    public static final byte CONTINUATION_OPCODE = 0x0;

    /**
     * Byte mask for webSocket text frame command.
     */
    public static final byte TEXT_FRAME_OPCODE = 0x1;

    /**
     * Byte mask for webSocket binary frame command.
     */
    public static final byte BINARY_FRAME_OPCODE = 0x2;

    /**
     * Byte mask for webSocket FIN frame command.
     */
    public static final byte FIN_FLAG = (byte) 0x80;

    /**
     * Byte flags for webSocket text frame command prefix.
     */
    public static final byte TEXT_FRAME_PREFIX = FIN_FLAG | TEXT_FRAME_OPCODE;

    /**
     * Byte flags for webSocket binary frame command prefix.
     */
    public static final byte BINARY_FRAME_PREFIX = FIN_FLAG | BINARY_FRAME_OPCODE;
}
