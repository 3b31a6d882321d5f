/*
 * Fixed strings and bytes for the WebSocket upgrade handshake and frame marking: the pre-encoded
 * response status line and header prefixes, lowercase request header names to look up, and single
 * marker bytes placed around frames.
 */
package com.dortaria.diffusion.http;

public class WebSocketConstants {
	public static final String SECURE_SCHEMA = "wss";
	public static final String DEFAULT_SCHEMA = "ws";
	public static final byte[] WEB_SOCKET_HTTP_RESPONSE_BYTES = "HTTP/1.1 101 Web Socket Protocol Handshake".getBytes();
	public static final byte[] UPGRADE_BYTES = "Upgrade: WebSocket".getBytes();
	public static final String UPGRADE_HEADER = "upgrade";
	public static final String ORIGIN_HEADER = "origin";
	public static final String  UPGRADE_HEADER_VALUE = "WebSocket";
	public static final byte[] CONNECTION_BYTES = "Connection: Upgrade".getBytes();
	public static final byte[] HOST_BYTES = "Host: ".getBytes();
	public static final byte[] ORIGIN_BYTES = "Origin: ".getBytes();
    public static final byte[] DIFFUSION_WEB_SOCKET_PROTOCOL = "WebSocket-Protocol: Diffusion".getBytes();
    public static final byte[] WEBSOCKET_ORIGIN_BYTES = "WebSocket-Origin: ".getBytes();
    public static final byte[] WEBSOCKET_LOCATION_BYTES ="WebSocket-Location: ".getBytes();
    /**
     * This handshake form reads two separate key headers, key1 and key2, from the request.
     */
    public static final String SEC_WEBSOCKET_KEY1 = "sec-websocket-key1";
    public static final String SEC_WEBSOCKET_KEY2 = "sec-websocket-key2";
    public static final byte[] SEC_WEBSOCKET_ORIGIN_BYTES = "Sec-WebSocket-Origin: ".getBytes();
    public static final byte[] SEC_WEBSOCKET_LOCATION_BYTES ="Sec-WebSocket-Location: ".getBytes();
	public static final byte TEXT_TYPE_PREFIX = 0;
	/**
	 * Java bytes are signed, so (byte) 0x80 holds -128 and (byte) 255 holds -1; any comparison
	 * against a raw int needs the same cast.
	 */
	public static final byte BINARY_TYPE_TYPE = (byte) 0x80;
	public static final byte TEXT_TYPE_POSTFIX = (byte) 255;
	
	
}
