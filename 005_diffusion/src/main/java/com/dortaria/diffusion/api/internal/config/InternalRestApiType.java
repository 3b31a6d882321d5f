package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.rest.LoginRestServiceHandler;
import com.dortaria.diffusion.rest.LoginRestServiceMapper;
import com.dortaria.diffusion.rest.gateway.GatewayRestServiceHandler;

/**
 * The HTTP services of the REST API: for each, the service name, the handler
 * class and the URL pattern (a regular expression that the whole request path
 * must match).
 */
public enum InternalRestApiType {

    /**
     * Login and logout.
     */
    LOGIN(
        "RestLogin",
        LoginRestServiceHandler.class.getName(),
        LoginRestServiceMapper.COMMON_PREFIX + "/(login|logout)"),

    /**
     * Control of gateway clients.
     */
    GATEWAY_CONTROL(
        "RestGatewayControl",
        GatewayRestServiceHandler.class.getName(),
        LoginRestServiceMapper.COMMON_PREFIX + "/gateway/control/v1/.*");

    private final String theHttpServiceName;
    private final String theClassName;
    private final String theUrlPattern;

    InternalRestApiType(String httpServiceName, String className, String urlPattern) {
        theHttpServiceName = httpServiceName;
        theClassName = className;
        theUrlPattern = urlPattern;
    }

    /**
     * @return the name of the HTTP service
     */
    public String getHttpServiceName() {
        return theHttpServiceName;
    }

    /**
     * @return the name of the handler class of the HTTP service
     */
    public String getClassName() {
        return theClassName;
    }

    /**
     * @return the URL pattern of the HTTP service
     */
    public String getUrlPattern() {
        return theUrlPattern;
    }
}
