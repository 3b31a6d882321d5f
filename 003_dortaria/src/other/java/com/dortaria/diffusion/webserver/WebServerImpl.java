package com.dortaria.diffusion.webserver;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.MimesConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.http.HTTPMessageFromClientParser;
import com.dortaria.diffusion.comms.tcp.TCPMessageFromClientParser;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.licence.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.webserver.services.HTTPService;
import com.dortaria.diffusion.webserver.services.WebServerService;
import com.dortaria.diffusion.webserver.services.clientservice.ClientService;
import com.dortaria.diffusion.webserver.services.fileservice.FileService;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the WebServer interface which forwards individual
 * requests onto the WebServerServices which have been configured for this
 * WebServer.
 */
public class WebServerImpl implements WebServer {

    /**
     * The logger.
     */
    private static final Logger LOG =
        LoggerFactory.getLogger(WebServerImpl.class);

    /**
     * The list of actual 'services'.
     */
    private final List<WebServerService> theServices;

    /**
     * The maximum message size.
     */
    private final int maximumMessageSize;


    /**
     * Constructor.
     * @param webServerManager the server manager
     * @param config the configuration
     * @param mimesConfig the mimes configuration
     * @param configurationLoader the XML configuration loader
     * @param clientManager the client manager
     * @param serverEventManager the server event manager
     * @param tcpMessageParser the TCP parser
     * @param httpMessageParser the HTTP parser
     * @param maximumMessageSize the maximum message size
     * @param applicationContainer the HTTP services factory
     * @param bootstrapConfig the bootstrap configuration
     */
    public WebServerImpl(
        final WebServerManager webServerManager,
        final WebServerConfig config,
        final MimesConfig mimesConfig,
        final XmlConfigurationLoader configurationLoader,
        final ClientManager clientManager,
        final ServerEventManager serverEventManager,
        final TCPMessageFromClientParser tcpMessageParser,
        final HTTPMessageFromClientParser httpMessageParser,
        final int maximumMessageSize,
        final ApplicationContainer applicationContainer,
        final BootstrapConfig bootstrapConfig) {
        // Kept as the fallback limit for requests that no service matches.
        this.maximumMessageSize = maximumMessageSize;

        // Extract the services controlled by this instance and store for
        // processing requests.
        theServices = new ArrayList<WebServerService>();
        // Services are tried in list order and the first match wins. When a client service is
        // configured, it therefore takes precedence over every HTTP and file service.
        final ClientServiceConfig clientServiceConfig = config.getClientService();
        if (clientServiceConfig != null) {
            theServices.add(
                new ClientService(
                    clientServiceConfig,
                    clientManager,
                    tcpMessageParser,
                    httpMessageParser,
                    maximumMessageSize));
        }

        // A service that fails to construct is logged and left out. The remaining services are
        // still added, so the server starts with whatever could be built.
        for (final HTTPServiceConfig httpConfig : config.getHTTPServices()) {
            try {
                theServices.add(
                    new HTTPService(
                        config.getName(),
                        httpConfig,
                        maximumMessageSize,
                        applicationContainer));
            }
            catch (final Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        I18nUtils.getText("WEBSERVER_UNABLE_TO_INSTANTIATE_HTTP_SERVICE"),
                        config.getName(),
                        httpConfig.getName(),
                        ex.getMessage(),
                        ex);
                }
            }
        }

        // Added last, so the file service only sees requests whose URL matched no client or HTTP
        // service pattern.
        final FileServiceConfig fileServiceConfig = config.getFileService();
        if (fileServiceConfig != null) {
            theServices.add(new FileService(
                webServerManager,
                config.getName(),
                fileServiceConfig,
                mimesConfig,
                serverEventManager,
                configurationLoader,
                maximumMessageSize,
                bootstrapConfig));
        }
    }


    @Override
    public ReadControlSource.ReadControl processRequest(
        final HTTPConnectionHandler connectionHandler,
        final HTTPRequestImpl request) {

        // Iterate over the configured services, to pass the request onto the
        // first service which matches the request.
        for (WebServerService serviceImpl : theServices) {
            // The first match wins, in the order fixed by the constructor. A later service with an
            // overlapping pattern never sees the request.
            if (serviceImpl.urlPatternMatches(request)) {
                return serviceImpl.processRequest(connectionHandler, request);
            }
        }
        // No configured service matched, so no handler runs and the connection's read control is
        // closed.
        return connectionHandler.readControl().close();
    }


    @Override
    public int getMaxInboundRequestSize(final HTTPRequestImpl request) {

        // Iterate over the configured services, to determine the maximum inbound
        // request size of the first service which matches the request.
        for (WebServerService serviceImpl : theServices) {
            // This must pick the same service as processRequest, so the size limit comes from the
            // service that will handle the request.
            if (serviceImpl.urlPatternMatches(request)) {
                return serviceImpl.getMaxInboundRequestSize();
            }
        }
        // Unmatched requests fall back to the server-wide maximum given to the constructor.
        return maximumMessageSize;
    }
}
