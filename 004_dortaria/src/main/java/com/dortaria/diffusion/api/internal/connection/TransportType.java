package com.dortaria.diffusion.api.internal.connection;

/**
 * The transport that a connection uses.
 */
public enum TransportType {
    WEBSOCKET,
    HTTP_LONG_POLL,
    IFRAME_LONG_POLL,
    IFRAME_STREAMING,
    DPT,
    HTTPC,
    HTTPC_DUPLEX,
    OTHER
}
