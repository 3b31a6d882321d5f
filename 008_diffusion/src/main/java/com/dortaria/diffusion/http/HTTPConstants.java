package com.dortaria.diffusion.http;

import static com.dortaria.diffusion.utils.CharsetUtils.stringToASCII;

import com.dortaria.diffusion.utils.Exceptions;

/**
 * HTTP Streaming specific constants.
 */
public final class HTTPConstants {
    /**
     * Each *_BYTES constant is the ASCII form of the String constant above it, so the two must
     * change together, and every value must stay within ASCII.
     */
    private HTTPConstants() {
    }

    /**
     * Tests whether an exception that closed an HTTP channel is a benign
     * connection issue, such as the browser going away, that need not be
     * logged.
     *
     * @param exception the exception
     * @return true if the exception is acceptable
     */
    public static boolean isAcceptableException(Throwable exception) {
        return Exceptions.isAcceptableClose(exception);
    }

    /**
     * HTTP version suffix, followed by CRLF.
     */
    public static final byte[] HTTP_VERSION_CRLF_BYTES =
            stringToASCII(" HTTP/1.1\r\n");

    /** Message type header name. */
    public static final String TYPE_HEADER = "ty";

    /** Message type header name bytes. */
    public static final byte[] TYPE_HEADER_BYTES = stringToASCII(TYPE_HEADER);

    /** Capabilities header name. */
    public static final String CAPABILITIES_HEADER = "ca";

    /** Capabilities header name bytes. */
    public static final byte[] CAPABILITIES_HEADER_BYTES = stringToASCII(CAPABILITIES_HEADER);

    /** Version header name. */
    public static final String VERSION_HEADER = "v";

    /** Version header name bytes. */
    public static final byte[] VERSION_HEADER_BYTES = stringToASCII(VERSION_HEADER);

    /** Session token header name. */
    public static final String SESSION_TOKEN_HEADER = "c";

    /** Session token header name bytes. */
    public static final byte[] SESSION_TOKEN_HEADER_BYTES = stringToASCII(SESSION_TOKEN_HEADER);

    /** Principal header name. */
    public static final String PRINCIPAL_HEADER = "username";

    /** Principal header name bytes. */
    public static final byte[] PRINCIPAL_HEADER_BYTES = stringToASCII(PRINCIPAL_HEADER);

    /** Password header name. */
    public static final String PASSWORD_HEADER = "password";

    /** Password header name bytes. */
    public static final byte[] PASSWORD_HEADER_BYTES = stringToASCII(PASSWORD_HEADER);

    /** Reconnect timeout header name. */
    public static final String RECONNECT_TIMEOUT_HEADER = "r";

    /** Reconnect timeout header name bytes. */
    public static final byte[] RECONNECT_TIMEOUT_HEADER_BYTES = stringToASCII(RECONNECT_TIMEOUT_HEADER);

    /** Client sequence header name. */
    public static final String AVAILABLE_CLIENT_SEQUENCE_HEADER = "cs";

    /** Client sequence header name bytes. */
    public static final byte[] AVAILABLE_CLIENT_SEQUENCE_HEADER_BYTES = stringToASCII(AVAILABLE_CLIENT_SEQUENCE_HEADER);

    /** Server sequence header name. */
    public static final String LAST_SERVER_SEQUENCE_HEADER = "ss";

    /** Server sequence header name bytes. */
    public static final byte[] LAST_SERVER_SEQUENCE_HEADER_BYTES = stringToASCII(LAST_SERVER_SEQUENCE_HEADER);

    /** Session property header name. */
    public static final String SESSION_PROPERTIES_HEADER = "sp";

    /** Session property header name bytes. */
    public static final byte[] SESSION_PROPERTIES_HEADER_BYTES = stringToASCII(SESSION_PROPERTIES_HEADER);

    /** Server UUID header name. */
    public static final String SERVER_UUID_HEADER = "svu";

    /** Server UUID header name bytes. */
    public static final byte[] SERVER_UUID_HEADER_BYTES = stringToASCII(SERVER_UUID_HEADER);

    /** Remote server header name. */
    public static final String REMOTE_SERVER_HEADER = "remote";

    /** Remote server header name bytes. */
    public static final byte[] REMOTE_SERVER_HEADER_BYTES = stringToASCII(REMOTE_SERVER_HEADER);

    /** Reverse request ID header. */
    public static final String REVERSE_REQUEST_ID_HEADER = "revid";

    /** Reverse request ID header bytes. */
    public static final byte[] REVERSE_REQUEST_ID_HEADER_BYTES = stringToASCII(REVERSE_REQUEST_ID_HEADER);

    /** Connect URL parameter. */
    public static final String CONNECT_PARAMETER = "connect";

    /** Initial connection attempt. */
    public static final String INITIAL = "initial";

    /**
     * HTTP Streaming header indicating request type.
     */
    public static final String METHOD_HEADER = "m";

    /** HTTP Streaming header indicating request type bytes. */
    public static final byte[] METHOD_HEADER_BYTES = stringToASCII(METHOD_HEADER);

    /**
     * Outgoing message sequence header.
     */
    public static final String MESSAGE_SEQUENCE = "s";

    /** Outgoing message sequence header bytes. */
    public static final byte[] MESSAGE_SEQUENCE_BYTES = stringToASCII(MESSAGE_SEQUENCE);

    /** "register" command. */
    public static final String REGISTER_COMMAND = "0";

    /** "poll" command. */
    public static final String POLL_COMMAND = "1";

    /** "send" command. */
    public static final String SEND_COMMAND = "2";

    /** Carriage return. */
    public static final byte CR = '\r';

    /** Line feed. */
    public static final byte LF = '\n';

    /**
     * HTTP protocol CRLF.
     */
    public static final byte[] CRLF = new byte[] {CR, LF};

    /**
     * A line end followed by an empty line, which ends a header block.
     */
    public static final byte[] CRLFCRLF = new byte[] {CR, LF, CR, LF};

    /**
     * The status line of a 200 response, without its line end.
     */
    public static final byte[] HTTP_200_RESPONSE_BYTES = stringToASCII("HTTP/1.1 200 OK");

    /** The status line of a 206 response, without its line end. */
    public static final byte[] HTTP_206_RESPONSE_BYTES = stringToASCII("HTTP/1.1 206 Partial Content");

    /** The status line of a 401 response, without its line end. */
    public static final byte[] HTTP_401_RESPONSE_BYTES = stringToASCII("HTTP/1.1 401 Unauthorized");

    /** The status line of a 416 response, without its line end. */
    public static final byte[] HTTP_416_RESPONSE_BYTES =
            stringToASCII("HTTP/1.1 416 Requested Range Not Satisfiable");

    /** Chunked transfer encoding header, without its line end. */
    public static final byte[] TRANSFER_ENCODING_BYTES = stringToASCII("Transfer-Encoding: chunked");

    /** The last, empty chunk that ends a chunked body. */
    public static final byte[] END_OF_CHUNK_BYTES = stringToASCII("0\r\n\r\n");

    /**
     * A Content-Type header name; the value follows the colon directly.
     */
    public static final byte[] CONTENT_TYPE_BYTES = stringToASCII("Content-Type:");

    /**
     * A complete Cache-Control header line, without its line end.
     */
    public static final byte[] CACHE_CONTROL_BYTES = stringToASCII("Cache-Control:no-cache,no-store");

    /** Header line separator bytes. */
    public static final byte[] COLON_SPACE_BYTES = stringToASCII(": ");

    /** Connection header bytes. */
    public static final byte[] CONNECTION_BYTES = stringToASCII("Connection");

    /** Content length header prefix. */
    public static final byte[] CONTENT_LENGTH_BYTES = stringToASCII("Content-Length: ");

    /** Plain text UTF-8 content type HTTP header. */
    public static final byte[] TEXT_PLAIN_CHARSET_CRLF_BYTES
        = stringToASCII("Content-Type: text/plain; charset=UTF-8\r\n");

    /** Cache control HTTP header. */
    public static final byte[] CACHE_CONTROL_CRLF_BYTES =
            stringToASCII("Cache-Control: no-store, no-cache\r\n");

    /** Host header bytes. */
    public static final byte[] HOST_BYTES = stringToASCII("Host: ");

    /** Zero content length HTTP header. */
    public static final byte[] ZERO_CONTENT_LENGTH_CRLF_BYTES =
            stringToASCII("Content-Length: 0\r\n");

    /** Cookie with name for session cookie ({@literal Cookie: session=}). */
    public static final byte[] SESSION_COOKIE_PREFIX_BYTES =
            stringToASCII("Cookie: session=");
}
