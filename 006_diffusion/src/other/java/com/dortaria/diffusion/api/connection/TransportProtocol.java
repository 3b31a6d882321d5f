package com.dortaria.diffusion.api.connection;

/**
 * Used to specify which protocol we want to use to communicate with the
 * server.
 *
 */
public enum TransportProtocol {
    /** Standard TCP. */
    TCP,
    /** TCP over SSL. */
    TCP_SSL,
    /** HTTP. */
    HTTP,
    /** WebSockets. */
    WS,
    /** UDP. */
    UDP,
}
