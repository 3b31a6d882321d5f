package com.dortaria.diffusion.http;

import com.dortaria.diffusion.utils.CharsetUtils;

/**
 * Constants.
 *
 */
public final class ServerHTTPConstants {

    /**
     * An HTTP 1.0 version indicator.
     */
    public static final String HTTP_1_0_VERSION = "HTTP/1.0";

    /**
     * An HTTP 1.1 version indicator.
     */
    public static final String HTTP_VERSION = "HTTP/1.1";

    /**
     * Accept encoding.
     */
    public static final String ACCEPT_ENCODING = "accept-encoding";

    private ServerHTTPConstants() {
    }

    /**
     * Bytes for the HTTP 200 response header string, as ASCII.
     */
    public static final byte[] HTTP_200_RESPONSE_CRLF_BYTES =
        CharsetUtils.stringToASCII("HTTP/1.1 200 OK\r\n");

    /**
     * The name of the CORS request Origin header.
     */
    public static final String CORS_REQUEST_ORIGIN = "origin";

    /**
     * The name of the CORS Origin response header.
     */
    public static final String CORS_RESPONSE_ORIGIN = "Access-Control-Allow-Origin";

    /**
     * Bytes for the CORS Origin response header string, the header value will
     * be dynamically added to this part of the header.
     */
    public static final byte[] CORS_RESPONSE_ORIGIN_BYTES =
        CharsetUtils.stringToASCII(CORS_RESPONSE_ORIGIN+": ");

    /**
     * Bytes for the Access-Control-Expose-Headers header string, as ASCII.
     */
    public static final byte[] ACCESS_CONTROL_EXPOSE_HEADERS_CRLF_BYTES =
        CharsetUtils.stringToASCII("Access-Control-Expose-Headers: diffusion-connection\r\n");

    /**
     * Content Type Header.
     */
    public static final String CONTENT_TYPE = "Content-Type";

    /**
     * The bytes for the Content-Type Header.
     */
    public static final byte[] CONTENT_TYPE_BYTES = CharsetUtils.stringToASCII(CONTENT_TYPE + ": ");

    /**
     * The bytes for the sec websocket protocol header.
     */
    public static final byte[] SEC_WEBSOCKET_PROTOCOL_MQTT_HEADER_BYTES =
        CharsetUtils.stringToASCII("Sec-WebSocket-Protocol: mqtt\r\n");

    /**
     * The bytes for two consecutive CRLF sequences.
     */
    public static final byte[] CRLFCRLF = { '\r', '\n', '\r', '\n' };
}
