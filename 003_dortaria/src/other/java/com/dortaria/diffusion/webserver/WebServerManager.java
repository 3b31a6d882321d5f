package com.dortaria.diffusion.webserver;

import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.io.nio.NIOTaskControl;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

/**
 * This manages access to Web Servers and Virtual Hosts.
 */
public final class WebServerManager {
    /**
     * Singleton instance of this manager.
     */
    private static WebServerManagerImpl theInstance = new WebServerManagerImpl();

    /**
     * Sole constructor.
     */
    private WebServerManager() {
        // Do not create instance of WebServerManager singleton.
    }

    /**
     * Get the loaded web server with the given name.
     *
     * @param webServerName
     *            Web server name.
     * @return the web server, otherwise null.
     */
    public static WebServer getWebServer(String webServerName) {
        // Every static method delegates to the one WebServerManagerImpl created when this class is
        // loaded.
        return theInstance.getWebServer(webServerName);
    }

    /**
     * Process the incoming HTTP request.
     *
     * @param connectionHandler
     *            the HTTP connection for the incoming request
     * @param request
     *            the request being made
     */
    public static NIOTaskControl processRequest(HTTPConnectionHandler connectionHandler, HTTPRequestImpl request) {
        // The web server is chosen from the connection's connector configuration. The result is
        // null if that server is not loaded or no service matches.
        return theInstance.processRequest(connectionHandler, request);
    }

    /**
     * Get whether the webserver with given name has been loaded.
     * 
     * @param webServerName
     *            Web server name.
     * @return true if web server is loaded, otherwise false.
     */
    public static boolean hasWebServer(String webServerName) {
        return theInstance.hasWebServer(webServerName);
    }

    /**
     * Create and load a web server, if one has not been loaded with the given name.
     * 
     * @param webServerName
     *            Name of the web server.
     */
    public static void loadWebServer(String webServerName) {
        // Does nothing if the name is already loaded or has no configuration.
        theInstance.loadWebServer(webServerName);
    }

    /**
     * Register a virtual host.
     * 
     * @param virtualHost
     *            The VirtualHost to register.
     */
    public static void registerVirtualHost(VirtualHost virtualHost) {
        // Replaces any host already held under the same management name, and registers it for
        // management again.
        theInstance.registerVirtualHost(virtualHost);
    }

    /**
     * Get a virtual host with the given name.
     * 
     * @param virtualHostName
     *            Virtual host name.
     * @return Virtual host with the name, otherwise null.
     */
    public static VirtualHost getVirtualHost(String virtualHostName) {
        return theInstance.getVirtualHost(virtualHostName);
    }
}
