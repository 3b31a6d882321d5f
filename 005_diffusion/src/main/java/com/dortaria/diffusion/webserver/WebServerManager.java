package com.dortaria.diffusion.webserver;

import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Manager for the web servers and their virtual hosts.
 *
 */
public interface WebServerManager {

    /**
     * Loads a WebServer for the given name if one is found. Otherwise returns null.
     * @param webServerName the name of the WebServer to load.
     * @param timeoutSupervisor
     * @param inboundThreadPool
     * @return the WebServer if one is found, otherwise null.
     */
    WebServer loadWebServer(
        String webServerName,
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager,
        ScheduledExecutorService backgroundThreadPool,
        TimeoutSupervisor timeoutSupervisor,
        ExecutionPool inboundThreadPool);

    /**
     * Register a virtual host for statistics.
     *
     * @param virtualHost the virtual host to register.
     */
    void registerVirtualHost(VirtualHost virtualHost);

    /**
     * <p>Get the virtual host implementation for a web server.</p>
     *
     * @param virtualHostName the name of the virtual host.
     * @return the virtual host configuration.
     */
    VirtualHost getVirtualHost(String virtualHostName);
}
