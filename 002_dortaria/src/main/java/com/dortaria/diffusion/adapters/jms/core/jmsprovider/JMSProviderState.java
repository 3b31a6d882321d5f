package com.dortaria.diffusion.adapters.jms.core.jmsprovider;

/**
 * JMSProviderState.
 *
 */
public enum JMSProviderState {

    /** JMSProvider is not connected. */
    NOT_CONNECTED,

    /** JMSProvider connection went through. */
    CONNECTED,

    /** JMSProvider failed to connect. */
    CONNECTION_FAILED,
}
