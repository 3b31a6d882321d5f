/*
 * Routes gateway control REST paths to the handler that converts each request and reply; all other
 * work is done by SimpleCommandRestService. The routing table is static and filled once when the
 * class loads, after which it is only read. Several paths may share one handler instance.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.rest.RequestResponseHandler;
import com.dortaria.diffusion.rest.RestClient;
import com.dortaria.diffusion.rest.RestClientManager;
import com.dortaria.diffusion.rest.SimpleCommandRestService;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Implements {@link SimpleCommandRestService} for the {@code /rest/gateway/control/v1/**} gateway client endpoints.
 */
@ThreadSafe
public class GatewayClientRequestRestService extends SimpleCommandRestService<GatewayClientRequest, GatewayResponse> {

    /**
     * Filled only in the static initializer, which the JVM completes before any thread can use the
     * class, so later concurrent reads need no locking. It holds ten entries, and 10 is only the
     * starting capacity.
     */
    private static final Map<String, GatewayClientRequestResponseHandler> PATH_TO_REQUEST_RESPONSE_HANDLER_MAP
        = new HashMap<>(10);

    static {
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP.put(
            "/rest/gateway/control/v1/client/configuration",
            GetConfigurationRequestResponseHandler.GET_CONFIGURATION_REQUEST_RESPONSE_HANDLER);
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP.put(
            "/rest/gateway/control/v1/client/status",
            GetStatusRequestResponseHandler.GET_STATUS_REQUEST_RESPONSE_HANDLER);
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP.put(
            "/rest/gateway/control/v1/client/operation/invoke",
            InvokeClientOperationRequestResponseHandler.INVOKE_CLIENT_OPERATION_REQUEST_RESPONSE_HANDLER);
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP.put(
            "/rest/gateway/control/v1/client/serviceTypes",
            ServiceTypesRequestResponseHandler.SERVICE_TYPES_REQUEST_RESPONSE_HANDLER);
        // Shares the service types handler with the serviceTypes path, so both paths are converted
        // the same way.
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP.put(
            "/rest/gateway/control/v1/client/sharedConfigTypes",
            ServiceTypesRequestResponseHandler.SERVICE_TYPES_REQUEST_RESPONSE_HANDLER);
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP.put(
            "/rest/gateway/control/v1/sub/configuration",
            SubConfigurationRequestResponseHandler.SUB_CONFIGURATION_REQUEST_RESPONSE_HANDLER);
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP.put(
            "/rest/gateway/control/v1/service/status",
            ServiceStatusRequestResponseHandler.SERVICE_STATUS_REQUEST_RESPONSE_HANDLER);
        // Keys are matched as whole strings, so a request for /service/status reaches the status
        // handler and never this one, and /service/ with a trailing slash matches neither.
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP.put(
            "/rest/gateway/control/v1/service",
            ServiceManagementRequestResponseHandler.SERVICE_MANAGEMENT_REQUEST_RESPONSE_HANDLER);
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP.put(
            "/rest/gateway/control/v1/sharedConfig",
            SharedConfigManagementRequestResponseHandler.SHARED_CONFIG_MANAGEMENT_REQUEST_RESPONSE_HANDLER);
        PATH_TO_REQUEST_RESPONSE_HANDLER_MAP.put(
            "/rest/gateway/control/v1/service/operation/invoke",
            InvokeServiceOperationRequestResponseHandler.INVOKE_SERVICE_OPERATION_REQUEST_RESPONSE_HANDLER);
    }

    /**
     * Constructor.
     *
     * @param restClientManager {@link RestClientManager}
     * @param objectMapper {@link ObjectMapper}
     * @param commandService {@link CommandService}
     */
    public GatewayClientRequestRestService(
        RestClientManager restClientManager,
        ObjectMapper objectMapper,
        CommandService<GatewayClientRequest, GatewayResponse, RestClient> commandService) {
        super(restClientManager, objectMapper, commandService);
    }

    /**
     * Exact lookup on the full path; a path not in the table gives null.
     */
    @Override
    protected RequestResponseHandler<GatewayClientRequest, GatewayResponse> getRequestResponseHandler(String path) {
        return PATH_TO_REQUEST_RESPONSE_HANDLER_MAP.get(path);
    }

    /**
     * Package-private view of the table size, ten with the entries above.
     */
    int getPathToRequestResponseHandlerMapSize() {
        return PATH_TO_REQUEST_RESPONSE_HANDLER_MAP.size();
    }
}
