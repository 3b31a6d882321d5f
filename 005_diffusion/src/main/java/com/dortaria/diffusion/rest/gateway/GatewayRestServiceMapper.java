package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.rest.RestService;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Maps a client's REST API request to the appropriate REST service that should be used to handle that request.
 * <p>
 * The mappings are as follows:
 * <ul>
 * <li>/rest/gateway/control/v1/clients ==> GetGatewayClientDetailsRestService</li>
 * <li>/rest/gateway/control/v1/client/configuration ==> GatewayClientRequestRestService</li>
 * <li>/rest/gateway/control/v1/client/status ==> GatewayClientRequestRestService</li>
 * <li>/rest/gateway/control/v1/client/operations ==> GetClientOperationDetailsService</li>
 * <li>/rest/gateway/control/v1/client/operation/invoke ==> GatewayClientRequestRestService</li>
 * <li>/rest/gateway/control/v1/client/serviceTypes ==> GatewayClientRequestRestService</li>
 * <li>/rest/gateway/control/v1/client/sharedConfigTypes ==> GatewayClientRequestRestService</li>
 * <li>/rest/gateway/control/v1/sub/configuration ==> GatewayClientRequestRestService</li>
 * <li>/rest/gateway/control/v1/service/status ==> GatewayClientRequestRestService</li>
 * <li>/rest/gateway/control/v1/service/operations ==> GetServiceOperationDetailsService</li>
 * <li>/rest/gateway/control/v1/service ==> GatewayClientRequestRestService</li>
 * <li>/rest/gateway/control/v1/sharedConfig ==> GatewayClientRequestRestService</li>
 * <li>/rest/gateway/control/v1/service/operation/invoke ==> GatewayClientRequestRestService</li>
 * </ul>
 *
 */
@Immutable
public final class GatewayRestServiceMapper {
    /**
     * Every mapped path starts with this prefix. Lookup is an exact string match, so a path with a
     * trailing slash or a query string appended does not match any entry.
     */
    private static final String GATEWAY_PREFIX = "/rest/gateway/control/v1";

    /**
     * Used to send GetGatewayClientDetails REST requests.
     */
    public static final String GET_CLIENTS = GATEWAY_PREFIX + "/clients";
    /**
     * Used to send GetClientConfiguration REST requests.
     */
    public static final String CLIENT_CONFIGURATION_PATH = GATEWAY_PREFIX + "/client/configuration";

    /**
     * Used to send GetClientStatus REST requests.
     */
    public static final String CLIENT_STATUS_PATH = GATEWAY_PREFIX + "/client/status";
    /**
     * Used to send GetClientOperationSpec REST requests.
     */
    public static final String CLIENT_OPERATIONS_PATH = GATEWAY_PREFIX + "/client/operations";
    /**
     * Used to send InvokeClientOperation REST requests.
     */
    public static final String INVOKE_CLIENT_OPERATION_PATH = GATEWAY_PREFIX + "/client/operation/invoke";
    /**
     * Used to send ClientServiceType REST requests.
     */
    public static final String CLIENT_SERVICE_TYPES_PATH = GATEWAY_PREFIX + "/client/serviceTypes";
    /**
     * Used to send ClientSharedConfigType REST requests.
     */
    public static final String CLIENT_SHARED_CONFIG_TYPES_PATH = GATEWAY_PREFIX + "/client/sharedConfigTypes";

    /**
     * Used to send GetSubscriptionConfiguration REST requests.
     */
    public static final String SUB_CONFIGURATION_PATH = GATEWAY_PREFIX + "/sub/configuration";
    /**
     * Used to send GetServiceStatus REST requests.
     */
    public static final String SERVICE_STATUS_PATH = GATEWAY_PREFIX + "/service/status";
    /**
     * Used to send GetServiceOperationSpec REST requests.
     */
    public static final String SERVICE_OPERATIONS_PATH = GATEWAY_PREFIX + "/service/operations";
    /**
     * Used to send ServiceManagement REST requests.
     */
    public static final String SERVICE_MANAGEMENT_PATH = GATEWAY_PREFIX + "/service";
    /**
     * Used to send SharedConfigManagement REST requests.
     */
    public static final String SHARED_CONFIG_MANAGEMENT_PATH = GATEWAY_PREFIX + "/sharedConfig";
    /**
     * Used to send InvokeServiceOperation REST requests.
     */
    public static final String INVOKE_SERVICE_OPERATION_PATH = GATEWAY_PREFIX + "/service/operation/invoke";

    /**
     * Empty until initialize is called; it then holds exactly 13 entries, one per path constant
     * above. Several paths share the same service instance.
     */
    private static final Map<String, RestService> PATH_TO_SERVICE_MAP = new HashMap<>(13);

    private GatewayRestServiceMapper() {
        // Utility class, do not instantiate
    }

    /**
     * Populates the path to service mapping with the relevant REST services.
     *
     * @param gatewayClientRequestRestService a REST service that handles many different requests.
     * @param getClientOperationDetailsService a REST service that handles requests for client operation details.
     * @param getServiceOperationDetailsService a REST service that handles requests for service operation details.
     * @param getGatewayClientDetailsRestService a REST service handles requests for gateway client details.
     */
    public static void initialize(GatewayClientRequestRestService gatewayClientRequestRestService,
                                  GetClientOperationDetailsService getClientOperationDetailsService,
                                  GetServiceOperationDetailsService getServiceOperationDetailsService,
                                  GetGatewayClientDetailsRestService getGatewayClientDetailsRestService) {
        // Each put uses a fixed key, so calling initialize again replaces the services instead of
        // adding entries, and the size stays 13.
        PATH_TO_SERVICE_MAP.put(GET_CLIENTS, getGatewayClientDetailsRestService);
        PATH_TO_SERVICE_MAP.put(CLIENT_CONFIGURATION_PATH, gatewayClientRequestRestService);
        PATH_TO_SERVICE_MAP.put(CLIENT_STATUS_PATH, gatewayClientRequestRestService);
        PATH_TO_SERVICE_MAP.put(CLIENT_OPERATIONS_PATH, getClientOperationDetailsService);
        PATH_TO_SERVICE_MAP.put(INVOKE_CLIENT_OPERATION_PATH, gatewayClientRequestRestService);
        PATH_TO_SERVICE_MAP.put(CLIENT_SERVICE_TYPES_PATH, gatewayClientRequestRestService);
        PATH_TO_SERVICE_MAP.put(CLIENT_SHARED_CONFIG_TYPES_PATH, gatewayClientRequestRestService);
        PATH_TO_SERVICE_MAP.put(SUB_CONFIGURATION_PATH, gatewayClientRequestRestService);
        PATH_TO_SERVICE_MAP.put(SERVICE_STATUS_PATH, gatewayClientRequestRestService);
        PATH_TO_SERVICE_MAP.put(SERVICE_OPERATIONS_PATH, getServiceOperationDetailsService);
        // "/service" is also the start of the other service paths. Matching is exact, so
        // "/service/status" never falls back to this entry.
        PATH_TO_SERVICE_MAP.put(SERVICE_MANAGEMENT_PATH, gatewayClientRequestRestService);
        PATH_TO_SERVICE_MAP.put(SHARED_CONFIG_MANAGEMENT_PATH, gatewayClientRequestRestService);
        PATH_TO_SERVICE_MAP.put(INVOKE_SERVICE_OPERATION_PATH, gatewayClientRequestRestService);
    }

    /**
     * Retrieves the appropriate REST service for the given client request path.
     *
     * @param requestPath the path of the REST request.
     *
     * @return the REST service that should handle the request.
     */
    public static RestService getRestService(String requestPath) {
        // Returns null for an unknown path, for a null path, or for any path before initialize has
        // run.
        return PATH_TO_SERVICE_MAP.get(requestPath);
    }

    /**
     * 0 before initialize and 13 after it, however many times initialize has been called.
     */
    static int getPathToServiceMappingSize() {
        return PATH_TO_SERVICE_MAP.size();
    }
}
