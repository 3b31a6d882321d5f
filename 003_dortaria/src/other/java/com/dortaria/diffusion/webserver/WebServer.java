package com.dortaria.diffusion.webserver;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.io.nio.NIOTaskControl;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.webserver.services.HTTPService;
import com.dortaria.diffusion.webserver.services.WebServerService;
import com.dortaria.diffusion.webserver.services.clientservice.ClientService;
import com.dortaria.diffusion.webserver.services.fileservice.FileService;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A web server defines the web services available to an HTTP client.
 */
public class WebServer {
    /**
     * The Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(WebServer.class);

    /**
     * The services supported by this web server.
     */
    private ArrayList<WebServerService> theServices;

    /**
     * Sole constructor.
     * 
     * @param config
     *            WebServerConfig to configure this WebServer.
     */
    public WebServer(WebServerConfig config) {
        // Order here is match priority: the client service first, then HTTP services in
        // configuration order, then the file service last.
        theServices = new ArrayList<WebServerService>();
        // Configuration may contain web services of different types.
        ClientServiceConfig clientServiceConfig = config.getClientService();
        if (clientServiceConfig != null) {
            theServices.add(new ClientService(clientServiceConfig));
        }
        for (HTTPServiceConfig httpConfig : config.getHTTPServices()) {
            try {
                // Each HTTP service is built on its own, so one bad class name or URL pattern
                // drops only that service.
                theServices.add(new HTTPService(httpConfig));
            } catch (Exception ex) {
                // Exception caught and ignored: failure of one service
                // shouldn't preclude others from being started.
                if (LOG.isWarnEnabled()) {
                    // The placeholders take the web server name, the service name and the
                    // exception message; the stack trace is logged only at debug level.
                    LOG.warn(I18nUtils.getText("WEBSERVER_UNABLE_TO_INSTANTIATE_HTTP_SERVICE"), config.getName(),
                            httpConfig.getName(), ex.getMessage());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Exception stacktrace follows ..", ex);
                    }
                }
            }
        }
        // Added last, so the file service only sees requests that no earlier service matches.
        FileServiceConfig fileServiceConfig = config.getFileService();
        if (fileServiceConfig != null) {
            theServices.add(new FileService(fileServiceConfig));
        }
    }

    /**
     * Process the incoming HTTP request.
     * <p>
     * Lists of services are ordered. Incoming requests are processed using the
     * first service which supports them.
     * </p>
     * 
     * @param connectionHandler
     *            HTTPConnectionHandler used to pose response back to client
     *            connection.
     * @param request
     *            HTTPRequestImpl containing HTTP request from client.
     * @return NIOTaskControl from the matching service, or null if no service
     *         matches the request.
     */
    public NIOTaskControl processRequest(HTTPConnectionHandler connectionHandler, HTTPRequestImpl request) {
        // Match request to first service with a matching URL pattern.
        for (WebServerService serviceImpl : theServices) {
            // First match wins; a later service whose pattern overlaps an earlier one never
            // receives those requests.
            if (serviceImpl.urlPatternMatches(request)) {
                return serviceImpl.processRequest(connectionHandler, request);
            }
        }
        // Null here means no service matched. A service may also return null, so callers cannot
        // tell the two apart.
        return null;
    }

    /**
     * Get the maximum inbound request size for this request.
     * <p>
     * Note: Each URL pattern must uniquely match.
     * </p>
     * 
     * @param request
     *            HTTPRequestImpl containing HTTP request from client.
     * @return Maximum request size allowed for this WebServerService's URL
     *         pattern.
     */
    public int getMaxInboundRequestSize(HTTPRequestImpl request) {
        // Get maximum request size allowed for this request.
        for (WebServerService serviceImpl : theServices) {
            // Uses the same first-match order as processRequest, so the limit comes from the
            // service that will handle the request.
            if (serviceImpl.urlPatternMatches(request)) {
                return serviceImpl.getMaxInboundRequestSize();
            }
        }
        // If no matches found, use default maximum message size.
        return DiffusionVM.INSTANCE.getMaximumMessageSize();
    }
}
