/*
 * Static checks that read gateway request parameters and the HTTP method, returning parsed values
 * or throwing RequestValidationException. Each failed check maps to its own RestError, so the
 * reply names the first parameter found missing or bad. Null and empty parameter values are
 * treated alike.
 */
package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceId;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import net.jcip.annotations.Immutable;

/**
 * Validation of {@link HTTPRequest}s.
 *
 */
@Immutable
public final class GatewayHTTPRequestValidator {

    /**
     * Query parameter names read by the checks below; the RestError messages name the same
     * parameters.
     */
    public static final String CLIENT_SESSION_ID_PARAM = "clientsessionid";
    public static final String SERVICE_TYPE_PARAM = "servicetype";
    public static final String SERVICE_NAME_PARAM = "servicename";
    public static final String OPERATION_NAME_PARAM = "operationname";
    public static final String CONFIG_TYPE_PARAM = "type";
    public static final String CONFIG_NAME_PARAM = "name";

    private GatewayHTTPRequestValidator() {
        //Private constructor
    }

    /**
     * Compares the enum constant name with the request's method name exactly, so GET matches "GET"
     * but not "get".
     */
    public static void validateHttpMethod(HTTPRequest httpRequest, HTTPMethod expectedMethod)
        throws RequestValidationException {

        if(!expectedMethod.name().equals(httpRequest.getMethodName())) {
            throw new RequestValidationException(RestError.UNSUPPORTED_HTTP_METHOD);
        }
    }

    /**
     * A missing or empty id gives NULL_CLIENT_SESSION_ID. A value that SessionIdImpl cannot parse,
     * signalled by IllegalArgumentException, gives INVALID_CLIENT_SESSION_ID.
     */
    public static InternalSessionId validateClientSessionId(HTTPRequest httpRequest) throws
        RequestValidationException {
        String clientSessionId = httpRequest.getParameter(CLIENT_SESSION_ID_PARAM);

        if(clientSessionId != null && !clientSessionId.isEmpty()) {
            InternalSessionId internalSessionId;
            try {
                internalSessionId = SessionIdImpl.parseString(clientSessionId);
            }
            catch(IllegalArgumentException ex) {
                throw new RequestValidationException(RestError.INVALID_CLIENT_SESSION_ID);
            }
            return internalSessionId;
        }
        else {
            throw new RequestValidationException(RestError.NULL_CLIENT_SESSION_ID);
        }
    }

    /**
     * Type is checked before name, so a request missing both reports NULL_SERVICE_TYPE_PARAM. With
     * servicetype=t and servicename=n the result is GatewayServiceId("t", "n").
     */
    public static Gateway.ServiceId validateServiceId(HTTPRequest httpRequest) throws
        RequestValidationException {
        String serviceType = httpRequest.getParameter(SERVICE_TYPE_PARAM);

        if(serviceType != null && !serviceType.isEmpty()) {
            String serviceName = httpRequest.getParameter(SERVICE_NAME_PARAM);
            if(serviceName != null && !serviceName.isEmpty()) {
                return new GatewayServiceId(serviceType, serviceName);
            } else {
                throw new RequestValidationException(RestError.NULL_SERVICE_NAME_PARAM);
            }
        } else {
            throw new RequestValidationException(RestError.NULL_SERVICE_TYPE_PARAM);
        }
    }
    
    /**
     * Same checks as validateServiceId, but on the type and name parameters, and with the config
     * error codes.
     */
    public static Gateway.ServiceId validateGeneralServiceId(HTTPRequest httpRequest) throws
    RequestValidationException {
        String type = httpRequest.getParameter(CONFIG_TYPE_PARAM);

        if(type != null && !type.isEmpty()) {
            String name = httpRequest.getParameter(CONFIG_NAME_PARAM);
            if(name != null && !name.isEmpty()) {
                return new GatewayServiceId(type, name);
            } else {
                throw new RequestValidationException(RestError.NULL_CONFIG_NAME_PARAM);
            }
        } else {
            throw new RequestValidationException(RestError.NULL_CONFIG_TYPE_PARAM);
        }
    }

    /**
     * Returns the operationname value unchanged when it is present and not empty.
     */
    public static String validateOperationName(HTTPRequest httpRequest) throws
        RequestValidationException {
        String operationName = httpRequest.getParameter(OPERATION_NAME_PARAM);

        if(operationName != null && !operationName.isEmpty()) {
            return operationName;
        } else {
            throw new RequestValidationException(RestError.NULL_OPERATION_NAME_PARAM);
        }
    }

}
