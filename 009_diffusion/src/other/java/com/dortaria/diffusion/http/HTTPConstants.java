/*
 * Shared HTTP vocabulary for the server's HTTP transport: lowercase request field names and query
 * keys, numeric command codes, single-byte separators, status codes and pre-encoded response
 * header prefixes. The byte arrays are encoded once, when the interface is initialised, so that
 * response writers can copy them straight into output. CRLF and CRLFCRLF supply the line and
 * header-block terminators that go with the status line and header prefixes.
 */
package com.dortaria.diffusion.http;

public interface HTTPConstants {
    String SECURE_SCHEMA = "https";
    String DEFAULT_SCHEMA = "http";

    String HTTP_VERSION = "HTTP/1.1";

    /**
     * Built by concatenation, giving "HTTP/1.1 200 OK"; it carries no line ending, so a CRLF has
     * to be written after it separately.
     */
    String HTTP_200_RESPONSE = HTTP_VERSION + " 200 OK";

    /**
     * getBytes() with no argument encodes with the platform default charset, evaluated once at
     * interface initialisation.
     */
    byte[] HTTP_200_RESPONSE_BYTES = HTTP_200_RESPONSE.getBytes();

    /**
     * Keys are all lowercase, and String.equals is case-sensitive, so "Method" would not match
     * METHOD_HEADER.
     */
    String METHOD_HEADER = "method";
    String TYPE_HEADER = "type";
    String TOPIC_HEADER = "topic";
    String CAPABILITIES_HEADER = "capabilities";
    String VERSION_HEADER = "version";
    String USER_HEADER = "uh";
    String CLIENT_ID_HEADER = "clientid";

    String DATA_HEADER = "data";

    String USERNAME_HEADER = "username";
    String PASSWORD_HEADER = "password";

    String TRANSPORT_TIMEOUT_HEADER = "transporttimeout";

    String MESSAGE_SEQUENCE = "s";

    /**
     * Consecutive, distinct compile-time constants from 0 to 4, so they can serve directly as
     * switch labels.
     */
    int REGISTER_COMMAND = 0;
    int POLL_COMMAND = 1;
    int SEND_COMMAND = 2;
    int DUPLEX_COMMAND = 3;
    int WEBSOCKET_COMMAND = 4;

    /**
     * Separator bytes given by their ASCII codes: 32 is space, 9 horizontal tab, 13 carriage
     * return and 10 line feed.
     */
    byte SP = (byte) 32;
    byte HT = (byte) 9;
    byte CR = (byte) 13;
    byte EQUALS = (byte) '=';
    byte LF = (byte) 10;
    
    byte[] CRLF = { CR, LF };
    
    /**
     * Two CRLF pairs in a row end an HTTP header block; any body follows after them.
     */
    byte[] CRLFCRLF = { CR, LF, CR, LF };
    byte COLON = (byte) ':';
    byte SEMICOLON = (byte) ';';
    byte COMMA = (byte) ',';
    byte DOUBLE_QUOTE = (byte) '\"';

    /** 200 OK */
    public static final int HTTP_OK = 200;

    /** 201 Created */
    public static final int HTTP_CREATED = 201;

    /** 202 Accepted */
    public static final int HTTP_ACCEPTED = 202;

    /** 203 Non-Authoritative Information */
    public static final int HTTP_NOT_AUTHORITATIVE = 203;

    /** 204 No Content */
    public static final int HTTP_NO_CONTENT = 204;

    /** 205 Reset Content */
    public static final int HTTP_RESET = 205;

    /** 206 Partial Content */
    public static final int HTTP_PARTIAL = 206;

    /** 300 Multiple Choices */
    public static final int HTTP_MULT_CHOICE = 300;

    /** 301 Moved Permanently */
    public static final int HTTP_MOVED_PERM = 301;

    /** 302 Moved Temporarily */
    public static final int HTTP_MOVED_TEMP = 302;

    /** 303 See Other */
    public static final int HTTP_SEE_OTHER = 303;

    /** 304 Not Modified */
    public static final int HTTP_NOT_MODIFIED = 304;

    /** 305 Use Proxy */
    public static final int HTTP_USE_PROXY = 305;

    /** 400 Bad Request */
    public static final int HTTP_BAD_REQUEST = 400;

    /** 401 Unauthorized */
    public static final int HTTP_UNAUTHORIZED = 401;

    /** 402 Payment Required */
    public static final int HTTP_PAYMENT_REQUIRED = 402;

    /** 403 Forbidden */
    public static final int HTTP_FORBIDDEN = 403;

    /** 404 Not Found */
    public static final int HTTP_NOT_FOUND = 404;

    /** 405 Method Not Allowed */
    public static final int HTTP_BAD_METHOD = 405;

    /** 406 Not Acceptable */
    public static final int HTTP_NOT_ACCEPTABLE = 406;

    /** 407 Proxy Authentication Required */
    public static final int HTTP_PROXY_AUTH = 407;

    /** 408 Request Time-Out */
    public static final int HTTP_CLIENT_TIMEOUT = 408;

    /** 409 Conflict */
    public static final int HTTP_CONFLICT = 409;

    /** 410 Gone */
    public static final int HTTP_GONE = 410;

    /** 411 Length Required */
    public static final int HTTP_LENGTH_REQUIRED = 411;

    /** 412 Precondition Failed */
    public static final int HTTP_PRECON_FAILED = 412;

    /** 413 Request Entity Too Large */
    public static final int HTTP_ENTITY_TOO_LARGE = 413;

    /** 414 Request-URI Too Large */
    public static final int HTTP_REQ_TOO_LONG = 414;

    /** 415 Unsupported Media Type */
    public static final int HTTP_UNSUPPORTED_TYPE = 415;

    /** 500 Internal Server Error */
    public static final int HTTP_SERVER_ERROR = 500;

    /** 501 Not Implemented */
    public static final int HTTP_INTERNAL_ERROR = 501;

    /** 502 Bad Gateway */
    public static final int HTTP_BAD_GATEWAY = 502;

    /** 503 Service Unavailable */
    public static final int HTTP_UNAVAILABLE = 503;

    /** 504 Gateway Timeout */
    public static final int HTTP_GATEWAY_TIMEOUT = 504;

    /** 505 HTTP Version Not Supported */
    public static final int HTTP_UNSUPPORTED_VERSION = 505;

    /** HTTP Connection Header */
    public static final String CONNECTION = "connection";

    /**
     * Each prefix stops at the colon with no following space, so appending a value directly gives,
     * for example, "Content-Length:" plus "42" as "Content-Length:42"; the cache-control,
     * transfer-encoding and gzip entries are complete fields that already include their value.
     */
    public static final byte[] CONTENT_LENGTH_BYTES = "Content-Length:".getBytes();

    public static final byte[] CONTENT_TYPE_BYTES = "Content-Type:".getBytes();

    public static final byte[] CACHE_CONTROL_BYTES = "Cache-Control:no-cache,no-store".getBytes();

    /**
     * With chunked transfer encoding the body is sent as length-prefixed chunks, so no
     * Content-Length is written alongside it.
     */
    public static final byte[] TRANSFER_ENCODING_BYTES = "Transfer-Encoding:chunked".getBytes();

    public static final byte[] LAST_MODIFIED_BYTES = "Last-Modified:".getBytes();

    public static final byte[] GZIP_CONTENT_ENCODING = "Content-Encoding:gzip".getBytes();
    
    /**
     * Lowercase request field names for header lookup, in the same case as the keys near the top
     * of the interface.
     */
    public static final String IF_MODIFIED_SINCE = "if-modified-since";
    
    public static final String FORWARD_HEADER = "x-forwarded-for";
    
    public static final String CONTENT_LENGHTH = "content-length";
    
    public static final String HOST = "host";
    
}
