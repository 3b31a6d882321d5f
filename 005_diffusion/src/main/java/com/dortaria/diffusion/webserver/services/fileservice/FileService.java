/*
 * Routes every HTTP request to static-file virtual hosts and turns the outcome into a read control
 * for the connection. The constructor builds one VirtualHost per configured entry whose document
 * root is an existing directory, and registers each with the web server manager. processRequest
 * walks those hosts in configuration order, lets the first whose host pattern matches the request
 * write the response, and marks the connection handler's context while it does. The result is
 * complete for keep-alive requests; failures, non-keep-alive requests and requests no host matches
 * close the connection.
 */
package com.dortaria.diffusion.webserver.services.fileservice;

import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.MimesConfig;
import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.comms.http.HTTPConnectionContext;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.InternalURI;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.webserver.WebServerManager;
import com.dortaria.diffusion.webserver.services.WebServerService;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;

/**
 * A file service.
 *
 */
public class FileService implements WebServerService {

    private static final Logger LOG = I18nLogger.getLogger(FileService.class);

    private final String theName;
    private final String theDisplayName;
    private final FileServiceConfig theFileServiceConfig;
    /**
     * Filled once by the constructor; processRequest checks hosts in this order, so the first
     * match wins.
     */
    private final List<VirtualHost> theVirtualHosts;
    private final int maximumMessageSize;

    private final MimesConfig mimesConfig;
    private final ScheduledExecutorService backgroundThreadPool;

    /**
     * Constructor.
     *
     * @param backgroundThreadPool for scheduled tasks
     */
    public FileService(
        WebServerManager webServerManager,
        String webServerName,
        FileServiceConfig config,
        MimesConfig mimesConfig,
        XmlConfigurationLoader configurationLoader,
        int maximumMessageSize,
        BootstrapConfig bootstrapConfig,
        ScheduledExecutorService backgroundThreadPool
    ) {
        this.mimesConfig = mimesConfig;
        this.maximumMessageSize = maximumMessageSize;
        this.backgroundThreadPool = backgroundThreadPool;

        theName = config.getName();
        // For example, web server "main" and service "files" give "main-files", which toString
        // shows as "FileService main-files".
        theDisplayName = webServerName + "-" + theName;
        theFileServiceConfig = config;

        // Must exist before loadVirtualHosts runs, because that method appends to it.
        theVirtualHosts = new ArrayList<VirtualHost>();

        loadVirtualHosts(
            webServerManager,
            configurationLoader,
            webServerName,
            bootstrapConfig);
    }

    /**
     * Reads the virtual host entries from the service configuration and adds only those whose
     * document root is a directory; the rest are logged and dropped.
     */
    private void loadVirtualHosts(
        WebServerManager webServerManager,
        XmlConfigurationLoader configurationLoader,
        String webServerName,
        BootstrapConfig bootstrapConfig) {

        for (VirtualHostConfig vhc :
            theFileServiceConfig.getVirtualHosts()) {

            String host = vhc.getHost();
            String vdir = vhc.getDocumentRoot();
            // A relative document root resolves beneath the home directory; an absolute one
            // replaces it, as Path.resolve does.
            Path check = bootstrapConfig.getDiffusionHome().resolve(vdir);

            // A missing root is skipped with a warning instead of failing construction, so the
            // service may end up with no hosts; every request is then closed.
            if (Files.isDirectory(check)) {
                VirtualHost virtualHost =
                    new VirtualHost(
                        configurationLoader,
                        webServerName,
                        theName,
                        vhc,
                        mimesConfig,
                        bootstrapConfig,
                        backgroundThreadPool);
                // add to the list of hosts served
                theVirtualHosts.add(virtualHost);
                // Each accepted host is registered with the manager as well as kept locally.
                webServerManager.registerVirtualHost(virtualHost);

                LOG.info(
                    "WEBSERVER_ADDING_VIRTUAL_HOSTS",
                    webServerName,
                    vdir,
                    host);
            }
            else {
                LOG.warn(
                    "WEBSERVER_NOT_ADDING_VIRTUAL_HOSTS",
                    webServerName,
                    vdir,
                    host);
            }
        }
    }

    /**
     * Claims every URI; the choice of host is made later, in processRequest, from the Host header.
     */
    @Override
    public boolean urlPatternMatches(InternalURI uri) {
        // Always return true as catch-all.
        return true;
    }

    @Override
    public ReadControlSource.ReadControl processRequest(
        HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest request,
        ByteBuffer entityBuffer) {

        LOG.trace(
            "{} : Processing request for handler {}",
            this,
            connectionHandler);

        // Serve up the static content.
        for (VirtualHost vh : theVirtualHosts) {
            // Hosts with overlapping patterns never see a request that an earlier host matched.
            if (vh.isRequestForHost(request)) {
                try {

                    // The API view carries this service's configured write timeout; an IOException
                    // from building it reaches the outer catch.
                    final HTTPRequest apiRequest =
                        new HTTPRequestImpl(
                            request.withWriteTimeout(
                                theFileServiceConfig.getWriteTimeout()));

                    try {
                        // The context stays VIRTUAL_HOST_REQUEST while the host writes, and
                        // returns to NO_REQUEST only on a normal return; on an IOException the
                        // connection is closed instead.
                        connectionHandler.setContext(
                            HTTPConnectionContext.HandlerContext.VIRTUAL_HOST_REQUEST);
                        vh.processRequest(request, apiRequest);
                        connectionHandler.setContext(
                            HTTPConnectionContext.HandlerContext.NO_REQUEST);
                    }
                    catch (IOException ex) {
                        // only report if it is not expected
                        if (!Exceptions.isAcceptableClose(ex)) {

                            LOG.warn(
                                "WEBSERVER_FILESERVICE_UNABLE_TO_PROCESS_HTTP_REQUEST",
                                this,
                                request,
                                ex);

                        }
                        // The connection is closed after any write failure, whether or not it was
                        // logged.
                        return ReadControlSource.READ_CONTROL.close();
                    }

                    // As we have taken ownership of the request, we will have
                    // responded to it (because of the convenience of the
                    // file read methods).
                    return finishedProcessing(connectionHandler, request);

                }
                catch (IOException ex) {

                    LOG.warn(
                        "WEBSERVER_FILESERVICE_UNABLE_TO_PROCESS_HTTP_REQUEST",
                        this,
                        request,
                        ex);

                    // Failure before the host ran, such as building the API request, also closes
                    // the connection.
                    return ReadControlSource.READ_CONTROL.close();
                }
            }
        }

        // No virtual host handles the request, so close the connection.
        return ReadControlSource.READ_CONTROL.close();
    }

    /**
     * Writes the request's stock not-found response; VirtualHost uses it for rejected paths and
     * when no error page can be read.
     */
    static void sendDefaultErrorResponse(
        InternalHTTPRequest request) throws IOException {
        request.writeResponse(request.getNotFoundResponse());
    }

    /**
     * Called when the request has been accepted and dealt with.
     *
     * @return a read control.
     */
    public static ReadControlSource.ReadControl finishedProcessing(
        final HTTPConnectionHandler connectionHandler,
        final InternalHTTPRequest request) {

        // Keep-alive lets the connection read its next request; otherwise the connection is closed
        // after this response.
        return request.isKeepAlive()
            ? ReadControlSource.READ_CONTROL.complete() : ReadControlSource.READ_CONTROL.close();
    }

    @Override
    public String toString() {
        return "FileService " + theDisplayName;
    }

    @Override
    public int getMaxInboundRequestSize() {
        // Limits the size of inbound requests with the value passed at construction.
        return maximumMessageSize;
    }
}
