package com.dortaria.adapters.common.gateway.services;

/**
 * General exception when unable to add or update a gateway service.
 */
public final class GatewayServiceException extends RuntimeException {

    /**
     * A fixed serialVersionUID keeps the serialized form stable across builds.
     */
    private static final long serialVersionUID = 2845892154521749521L;

    /**
     * Creates an {@link GatewayServiceException} for specified exception message.
     *
     * @param gatewayErrorReason reason why gateway service is invalid.
     */
    public GatewayServiceException(GatewayErrorReason gatewayErrorReason) {
        super(gatewayErrorReason.getDescription());
    }

    /**
     * Creates an {@link GatewayServiceException} for specified exception message and cause.
     *
     * @param gatewayErrorReason Description on why gateway service is invalid.
     * @param ex nested Exception.
     */
    public GatewayServiceException(GatewayErrorReason gatewayErrorReason, Throwable ex) {
        // For example, INVALID_CONFIGURATION with a cause reading "bad token" gives "Configuration
        // value is invalid. bad token". A cause without a message adds the text "null".
        super(gatewayErrorReason.getDescription() + " " +ex.getMessage(), ex);
    }

    /**
     * Creates an {@link GatewayServiceException} for specified exception message.
     *
     * @param message the exception message.
     */
    public GatewayServiceException(String message) {
        super(message);
    }

    /**
     * Creates an {@link GatewayServiceException} for specified exception message and cause.
     *
     * @param message the exception message.
     * @param ex nested Exception.
     */
    public GatewayServiceException(String message, Throwable ex) {
        super(message, ex);
    }
}
