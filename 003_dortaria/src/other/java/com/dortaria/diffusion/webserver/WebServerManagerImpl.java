package com.dortaria.diffusion.webserver;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.io.nio.NIOTaskControl;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHostMBean;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This manages access to Web Servers and Virtual Hosts.
 */
final class WebServerManagerImpl {
    /**
     * The Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(WebServerManagerImpl.class);

    /**
     * Web servers.
     */
    private HashMap<String, WebServer> theWebServers = new HashMap<String, WebServer>();

    /**
     * Virtual hosts.
     */
    private HashMap<String, VirtualHost> theVirtualHosts = new HashMap<String, VirtualHost>();

    /**
     * Get the loaded web server with the given name.
     *
     * @param webServerName
     *            Web server name.
     * @return the web server, otherwise null.
     */
    WebServer getWebServer(String webServerName) {
        return theWebServers.get(webServerName);
    }

    /**
     * Process the incoming HTTP request.
     *
     * @param connectionHandler
     *            the HTTP connection for the incoming request
     * @param request
     *            the request being made
     */
    NIOTaskControl processRequest(HTTPConnectionHandler connectionHandler, HTTPRequestImpl request) {
        // The web server is chosen per connector, not from the request URL.
        String webServerName = connectionHandler.getConnector().getConfig().getWebServer();
        // The connector may name a web server that was never loaded; that request gets null.
        WebServer webServer = theWebServers.get(webServerName);
        if (webServer != null) {
            return webServer.processRequest(connectionHandler, request);
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Web Server Manager - Unable to find Web Server {}", webServerName);
            }
            return null;
        }
    }

    /**
     * Get whether the webserver with given name has been loaded.
     * 
     * @param webServerName
     *            Web server name.
     * @return true if web server is loaded, otherwise false.
     */
    boolean hasWebServer(String webServerName) {
        return theWebServers.containsKey(webServerName);
    }

    /**
     * Create and load a web server, if one has not been loaded with the given name.
     * 
     * @param webServerName
     *            Name of the web server.
     */
    void loadWebServer(String webServerName) {
        // Repeat loads never rebuild a server, even if its configuration has since changed.
        if (theWebServers.containsKey(webServerName)) {
            return;
        }

        // A null configuration means the name is unknown, and nothing is loaded.
        WebServerConfig config = ConfigManager.getServerConfig().getWebServer(webServerName);
        if (config != null) {
            // Keyed by the configuration's own name, while the check above and hasWebServer look
            // up the name passed in, so the two must agree.
            theWebServers.put(config.getName(), new WebServer(config));
        }
    }

    /**
     * Register a virtual host.
     * 
     * @param virtualHost
     *            The VirtualHost to register.
     */
    void registerVirtualHost(VirtualHost virtualHost) {
        String managementName = virtualHost.getManagementName();
        // A later host with the same management name replaces the earlier one in this map.
        theVirtualHosts.put(managementName, virtualHost);
        ManagementService.registerAnnotated(virtualHost, VirtualHostMBean.class);
    }

    /**
     * Get a virtual host with the given name.
     * 
     * @param virtualHostName
     *            Virtual host name.
     * @return Virtual host with the name, otherwise null.
     */
    VirtualHost getVirtualHost(String virtualHostName) {
        return theVirtualHosts.get(virtualHostName);
    }
}
