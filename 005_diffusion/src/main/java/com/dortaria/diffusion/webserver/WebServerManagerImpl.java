/*
 * Creates one WebServerImpl per configured web server name on first request and caches it, and
 * keeps a registry of virtual hosts that are also registered with the management service as
 * VirtualHostMXBean beans. loadWebServer passes this manager into each web server it builds, which
 * hands it to its FileService. The web server map is guarded by synchronizing on the map itself,
 * while the virtual host map is a synchronized map, so each is protected separately.
 */
package com.dortaria.diffusion.webserver;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.client.info.ClientInfoSource;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.tuple.Pair;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHostMXBean;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.management.ObjectName;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

import org.apache.tapestry5.internal.plastic.PlasticClassPool;

/**
 * Implementation of the {@link WebServerManager} interface.
 *
 */
@Immutable
public final class WebServerManagerImpl implements WebServerManager {
    /** Holds all the Web server that have been/are configured.
     *  Key is the name of the web server, value is the WebServer
     */
    @GuardedBy("webServers")
    private final Map<String, WebServerImpl> webServers = new HashMap<>();

    /**
     * Keyed by each host's management name, as put by registerVirtualHost, so getVirtualHost must
     * be given that management name.
     */
    private final Map<String, VirtualHost> theVirtualHosts = Collections.synchronizedMap(new HashMap<>());

    /**
     * Dependencies passed unchanged into every WebServerImpl built by loadWebServer; the session
     * managers and thread pools are supplied per call instead.
     */
    private final ServerConfig serverConfig;
    private final XmlConfigurationLoader configurationLoader;
    private final ManagementService managementService;
    private final ApplicationContainer applicationContainer;
    private final BootstrapConfig bootstrapConfig;
    private final PlasticClassPool plasticClassPool;
    private final MessageFromClientParser messageParser;
    private final ClientInfoSource accessClientInfoFromToken;

    /**
     * Constructor.
     *
     * @param serverConfig the server configuration.
     * @param configurationLoader the application configuration loader.
     * @param applicationContainer the application container.
     * @param managementService the management service.
     * @param bootstrapConfig the bootstrap configuration.
     * @param plasticClassPool plastic class pool.
     * @param messageParser tcp message parser.
     * @param accessClientInfoFromToken access client info from token visitor.
     */
    public WebServerManagerImpl(
        ServerConfig serverConfig,
        XmlConfigurationLoader configurationLoader,
        ManagementService managementService,
        ApplicationContainer applicationContainer,
        BootstrapConfig bootstrapConfig,
        PlasticClassPool plasticClassPool,
        MessageFromClientParser messageParser,
        ClientInfoSource accessClientInfoFromToken) {

        this.serverConfig = serverConfig;
        this.configurationLoader = configurationLoader;
        this.managementService = managementService;
        this.applicationContainer =  applicationContainer;
        this.bootstrapConfig = bootstrapConfig;
        this.plasticClassPool = plasticClassPool;
        this.messageParser = messageParser;
        this.accessClientInfoFromToken = accessClientInfoFromToken;
    }

    @Override
    public WebServer loadWebServer(
        String webServerName,
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager,
        ScheduledExecutorService backgroundThreadPool,
        TimeoutSupervisor timeoutSupervisor,
        ExecutionPool inboundThreadPool) {
        // The lookup and creation run under one lock so two concurrent callers for the same name
        // cannot build two instances.
        synchronized (webServers) {
            // see if this web server has already been loaded:
            final WebServer existing = webServers.get(webServerName);

            // A cached server is returned as is; the session managers and pools passed on this
            // later call are not used.
            if (existing != null) {
                return existing;
            }

            // see if this web server is configured:
            final WebServerConfig config = serverConfig.getWebServer(webServerName);

            if (config != null) {
                final WebServerImpl webServer =
                    new WebServerImpl(
                        this,
                        config,
                        serverConfig.getMimes(),
                        configurationLoader,
                        clusterPeerSessionManager,
                        reverseConnectionSessionManager,
                        serverConfig.getMaximumMessageSize(),
                        applicationContainer,
                        bootstrapConfig,
                        plasticClassPool,
                        messageParser,
                        backgroundThreadPool,
                        timeoutSupervisor,
                        inboundThreadPool,
                        accessClientInfoFromToken);

                // Cached under the name held by the config, so later calls that pass that same
                // name hit the cache.
                webServers.put(config.getName(), webServer);
                return webServer;
            }

            // A name with no web server configuration yields null, and nothing is cached for it.
            return null;
        }
    }

    @Override
    public void registerVirtualHost(VirtualHost virtualHost) {
        // A host with the same management name replaces any earlier one in the map; it is then
        // registered under type "VirtualHost" with its name and a webServer key property, quoted
        // by ObjectName.quote so characters such as commas or colons cannot break the object name.
        theVirtualHosts.put(virtualHost.getManagementName(), virtualHost);
        managementService.register(
            virtualHost,
            VirtualHostMXBean.class,
            "VirtualHost",
            virtualHost.getName(),
            Collections.singletonList(Pair.of("webServer", ObjectName.quote(virtualHost.getWebServerName()))));
    }

    @Override
    public VirtualHost getVirtualHost(String virtualHostName) {
        // Null when no host has been registered under this management name.
        return theVirtualHosts.get(virtualHostName);
    }
}
