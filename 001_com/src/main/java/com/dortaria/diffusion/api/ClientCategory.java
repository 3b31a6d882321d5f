package com.dortaria.diffusion.api;

/**
 * The broad categories of client type, following the ranges of the connection
 * codes in ConnectionTypes.
 */
public enum ClientCategory {
	/** A publisher acting as a client. */
	PUBLISHER,

	/** A client connected over a plain or secure socket. */
	SOCKET,

	/** A client connected over HTTP. */
	HTTP,

	/** A client connected over a WebSocket. */
	WEBSOCKET
}
