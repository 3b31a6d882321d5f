package com.dortaria.diffusion.command.commands.gateway;

/**
 * The type of a gateway request. A response carries the type of the request
 * it answers.
 */
public enum GatewayRequestType {

    GET_CONFIGURATION(false, false, false),
    GET_STATUS(false, false, false),
    GET_OPERATIONS(false, false, false),
    GET_OPERATION_DETAIL(false, false, false),
    INVOKE_OPERATION(false, false, true),
    ADD_SERVICE(true, false, true),
    UPDATE_SERVICE(true, false, true),
    REMOVE_SERVICE(true, false, true),
    GET_SERVICE_TYPES(true, false, false),
    GET_SERVICES(true, false, false),
    GET_SERVICE_CONFIGURATION(true, true, false),
    GET_SERVICE_STATUS(true, true, false),
    GET_SERVICE_OPERATIONS(true, true, false),
    GET_SERVICE_OPERATION_DETAIL(true, true, false),
    INVOKE_SERVICE_OPERATION(true, true, true);

    private final boolean theNeedsServiceSupport;
    private final boolean theServiceSpecific;
    private final boolean theNeedsUpdatePermission;

    GatewayRequestType(
        boolean needsServiceSupport,
        boolean serviceSpecific,
        boolean needsUpdatePermission) {
        theNeedsServiceSupport = needsServiceSupport;
        theServiceSpecific = serviceSpecific;
        theNeedsUpdatePermission = needsUpdatePermission;
    }

    /**
     * @return true if the request can only be served by a gateway that
     *         supports services
     */
    public boolean needsServiceSupport() {
        return theNeedsServiceSupport;
    }

    /**
     * @return true if the request is addressed to one service, and so is a
     *         {@link ServiceGatewayRequest}
     */
    public boolean isServiceSpecific() {
        return theServiceSpecific;
    }

    /**
     * @return true if the request changes the gateway, rather than reading
     *         from it
     */
    public boolean needsUpdatePermission() {
        return theNeedsUpdatePermission;
    }
}
