/*
 * Routes HTTP requests for one configured web server to the first of its services whose URL
 * pattern matches the request URI, and reports the inbound size limit of that same service. The
 * constructor builds the service list in a fixed order: the client service if configured, then
 * each plain HTTP service, then the REST configuration's HTTP services, then the file service.
 * Because processRequest and getMaxInboundRequestSize both stop at the first match, this order
 * decides which service wins when patterns overlap. URIs matching no service get a close read
 * control, and their size limit falls back to the server-wide maximum.
 */
package com.dortaria.diffusion.webserver;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.MimesConfig;
import com.dortaria.diffusion.api.config.RestServiceConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.api.internal.config.RestServiceConfigImpl;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.info.ClientInfoSource;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.impl.SessionTokenImpl;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.comms.websocket.MaxMessageSizeException;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.InternalURI;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.webserver.services.HTTPService;
import com.dortaria.diffusion.webserver.services.WebServerService;
import com.dortaria.diffusion.webserver.services.clientservice.ClientService;
import com.dortaria.diffusion.webserver.services.fileservice.FileService;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.tapestry5.internal.plastic.PlasticClassPool;
import org.slf4j.Logger;

/**
 * Implementation of WebServer.
 *
 */
public class WebServerImpl implements WebServer {
    private static final Logger LOG = I18nLogger.getLogger(WebServerImpl.class);

    /**
     * The list of new configured WebServerService.
     */
    private final List<WebServerService> theServices = new ArrayList<>();

    /**
     * The maximum inbound request size specified in the server configuration
     */
    private final int maximumMessageSize;

    /**
     * The client service configured for this web server, null if not configured
     */
    private final ClientService clientService;

    /**
     * Constructor.
     *
     * @param config server configuration file.
     * @param configurationLoader use by File Service to reload configuration.
     */
    public WebServerImpl(
        WebServerManager webServerManager,
        WebServerConfig config,
        MimesConfig mimesConfig,
        XmlConfigurationLoader configurationLoader,
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager,
        int maximumMessageSize,
        ApplicationContainer applicationContainer,
        BootstrapConfig bootstrapConfig,
        PlasticClassPool plasticClassPool,
        MessageFromClientParser messageParser,
        ScheduledExecutorService backgroundThreadPool,
        TimeoutSupervisor timeoutSupervisor,
        ExecutionPool inboundThreadPool,
        ClientInfoSource accessClientInfo) {
        // Assigned before any service is built because addHttpServices, called below, reads this
        // field for each HTTPService; a final field read before assignment would still hold 0.
        this.maximumMessageSize = maximumMessageSize;
        // Build up the services
        final ClientServiceConfig clientServiceConfig = config.getClientService();
        // The client service is added first, so it is tested before every HTTP, REST or file
        // service when a request is routed.
        if (clientServiceConfig != null) {
            clientService = new ClientService(
                clientServiceConfig,
                clusterPeerSessionManager,
                reverseConnectionSessionManager,
                maximumMessageSize,
                plasticClassPool,
                messageParser,
                timeoutSupervisor,
                inboundThreadPool,
                accessClientInfo);
            theServices.add(clientService);
        }
        else {
            // Null here is what makes closeClientSessionOnMaxRequestSize do nothing on a server
            // without a client service.
            clientService = null;
        }
        // Each HTTP service config yields one HTTPService; one that fails to build is logged and
        // skipped in addHttpServices, so the others still load.
        for (final HTTPServiceConfig httpConfig : config.getHTTPServices()) {
            addHttpServices(config.getName(), applicationContainer, httpConfig);
        }
        final RestServiceConfig restServiceConfig = config.getRestServiceConfig();
        // REST endpoints go through the same HTTP service path and are appended after the plain
        // HTTP services; the cast reaches the accessor that lists their HTTP service configs.
        if (restServiceConfig != null) {
            ((RestServiceConfigImpl) restServiceConfig).getHttpServiceConfigs().forEach(httpConfig -> addHttpServices(config.getName(), applicationContainer, httpConfig));
        }
        final FileServiceConfig fileServiceConfig = config.getFileService();
        // Added last, so the file service only receives URIs that none of the earlier services
        // matched.
        if (fileServiceConfig != null) {
            theServices.add(new FileService(webServerManager, config.getName(), fileServiceConfig, mimesConfig, configurationLoader, maximumMessageSize, bootstrapConfig, backgroundThreadPool));
        }
    }

    /**
     * @see com.dortaria.diffusion.webserver.WebServer#processRequest(
     * com.dortaria.diffusion.comms.http.HTTPConnectionHandler,
     * com.dortaria.diffusion.http.InternalHTTPRequest,
     * ByteBuffer)
     */
    @Override
    public ReadControlSource.ReadControl processRequest(
        HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest request,
        ByteBuffer buffer) {
        // any unprocessed requests are tossed
        for (final WebServerService serviceImpl : theServices) {
            // First match wins: a later service whose pattern also matches never sees this
            // request.
            if (serviceImpl.urlPatternMatches(request.getURI())) {
                return serviceImpl.processRequest(connectionHandler, request, buffer);
            }
        }
        // With no matching service, the returned read control tells the caller to close the
        // connection rather than answer.
        return ReadControlSource.READ_CONTROL.close();
    }

    @Override
    public int getMaxInboundRequestSize(InternalURI uri) {
        for (final WebServerService serviceImpl : theServices) {
            // The same ordered scan as processRequest, so the limit returned is that of the
            // service that would actually handle the URI.
            if (serviceImpl.urlPatternMatches(uri)) {
                return serviceImpl.getMaxInboundRequestSize();
            }
        }
        // For example, a URI matched by no service gets the server-wide maximum passed to the
        // constructor.
        return maximumMessageSize;
    }

    @Override
    public boolean hasFileService() {
        // True when the constructor added a FileService; at most one can be added.
        return theServices.stream().anyMatch(FileService.class::isInstance);
    }

    @Override
    public void closeClientSessionOnMaxRequestSize(ClientManager clientManager, HTTPHeaders headers) {
        // Only a server with a client service can hold sessions to close; otherwise the oversized
        // request is just ignored here.
        if (clientService != null) {
            // The session token is read from the header named "c"; a request without it has no
            // session to close.
            final String sessionIdentifier = headers.find("c");
            if (sessionIdentifier != null) {
                // The header value is parsed into a token and looked up among the client sessions;
                // an unknown token gives null and nothing is closed.
                final SessionToken token = SessionTokenImpl.fromExternalString(sessionIdentifier);
                final InternalClient client = clientManager.getClientSessions().getInternalClientByToken(token);
                if (client != null) {
                    // The close message quotes the client service's own limit, not the server-wide
                    // maximum.
                    client.close(
                        ClientControl.CloseReason.MESSAGE_TOO_LARGE,
                        MaxMessageSizeException.logWithoutStackTrace(
                            "Received HTTP request exceeded configured max inbound request size of " +
                            clientService.getMaxInboundRequestSize() +
                            " bytes"));
                }
            }
        }
    }

    private void addHttpServices(
        final String webserverName,
        ApplicationContainer applicationContainer,
        final HTTPServiceConfig httpConfig) {
        // A DiffusionException from the HTTPService constructor is logged as a warning with the
        // server and service names; the service is left out and construction of the web server
        // goes on.
        try {
            theServices.add(new HTTPService(webserverName, httpConfig, maximumMessageSize, applicationContainer));
        }
        catch (DiffusionException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    "WEBSERVER_UNABLE_TO_INSTANTIATE_HTTP_SERVICE",
                    webserverName,
                    httpConfig.getName(),
                    ex.getMessage(),
                    ex);
            }
        }
    }

    /**
     * @param httpServiceName The name of the HTTP Service you are trying to locate
     * @return true if an HTTP Service is found, false otherwise.
     */
    boolean hasHttpService(final String httpServiceName) {
        // Only HTTPService instances are compared, and the match is on their toString value
        // against the requested name.
        return theServices.stream()
            .filter(HTTPService.class::isInstance)
            .anyMatch(httpService -> httpServiceName.equals(httpService.toString()));
    }

    boolean hasHttpService() {
        // False both when no HTTP service is configured and when every configured one failed to
        // build.
        return theServices.stream().anyMatch(HTTPService.class::isInstance);
    }

}
