package com.dortaria.diffusion.api.remote;

/**
 * getState may lag the connection, so check isRegistered before use.
 */
public enum RemoteServiceState
{
    /**
     * The service has been created, and has not successfully registered.
     */
    CLOSED,

    /**
     * The service is attempting to register (this can only occur after the connection
     * has been established).
     */
    REGISTERING,

    REGISTERED
}
