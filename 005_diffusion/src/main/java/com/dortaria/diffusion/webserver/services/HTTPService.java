/*
 * Wraps one configured HTTP service handler for the web server. The constructor derives the
 * service name, the inbound size limit and the compiled URL pattern from the config, creates the
 * handler class through the application container and hands it its details. The web server then
 * calls urlPatternMatches to pick the service for a URI, and calls processRequest to run the
 * handler. processRequest marks the connection as serving an HTTP service request around the
 * handler call and always finishes the request through FileService. Every field is final and set
 * once in the constructor.
 */
package com.dortaria.diffusion.webserver.services;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.webserver.HTTPServiceDetails;
import com.dortaria.diffusion.api.webserver.HTTPServiceHandler;
import com.dortaria.diffusion.comms.http.HTTPConnectionContext;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.InternalURI;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.webserver.services.fileservice.FileService;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A single HTTP Service loaded into the web server.
 */
@Immutable
public final class HTTPService implements WebServerService {
    private static final Logger LOG = I18nLogger.getLogger(HTTPService.class);
    private final HTTPServiceHandler theServiceHandler;
    private final HTTPServiceDetails theServiceDetails;
    private final Pattern theURLPattern;
    private final String theName;
    private final int theMaxInboundRequestSize;

    /**
     * Constructor.
     *
     * @param webServerName
     * @param config
     * @param maximumMessageSize
     * @param applicationContainer
     * @throws DiffusionException
     */
    public HTTPService(String webServerName, HTTPServiceConfig config,
        int maximumMessageSize, ApplicationContainer applicationContainer)
            throws DiffusionException {
        // Set first because toString returns it and the error messages below concatenate this;
        // e.g. web server "ws" and service "status" give "ws-status".
        theName = webServerName + '-' + config.getName();

        int maxInboundRequestSize = config.getMaximumInboundRequestSize();
        // A configured size of zero or less means the service has no limit of its own, so the
        // connector-wide maximumMessageSize is used instead; e.g. config 0 with maximumMessageSize
        // 32768 gives 32768, while config 1024 gives 1024.
        if (maxInboundRequestSize < 1) {
            theMaxInboundRequestSize = maximumMessageSize;
        } else {
            theMaxInboundRequestSize = maxInboundRequestSize;
        }

        try {
            // Creates the handler from the configured class name; a failure is rethrown as
            // DiffusionException, so a service is never built with a null handler.
            theServiceHandler = applicationContainer.instantiate(
                HTTPServiceHandler.class,
                config.getClassName());
        } catch (InstantiateInstanceException ex) {
            throw new DiffusionException(
                "Unable to instantiate HTTP Service " + this,
                ex);
        }

        try {
            // Compiled once here and reused for every request, so a malformed pattern fails
            // construction rather than each lookup.
            theURLPattern = Pattern.compile(config.getUrlPattern());
        } catch (PatternSyntaxException ex) {
            throw new DiffusionException(
                "Invalid URL pattern "
                    + config.getUrlPattern()
                    + " for "
                    + this,
                ex);
        }

        theServiceDetails = new HTTPServiceDetailsImpl(webServerName, config);

        // The handler receives its details only after the pattern has compiled, so it is not
        // configured for a service whose construction then fails.
        theServiceHandler.setServiceDetails(theServiceDetails);
        LOG.info("WEBSERVER_SERVICES_STARTED_HTTP_SERVICE", this);
    }

    @Override
    public boolean urlPatternMatches(InternalURI uri) {
        // matches requires the whole raw URI to fit the pattern, not just a substring: pattern
        // "/svc/.*" matches "/svc/a", but pattern "/svc" does not.
        Matcher matcher = theURLPattern.matcher(uri.getRawURI());
        return matcher.matches();
    }

    @Override
    public ReadControlSource.ReadControl processRequest(
        HTTPConnectionHandler connectionHandler,
        InternalHTTPRequest request,
        ByteBuffer buffer) {
        try {
            // The per-service debug flag gates both the debug log and marking the request for
            // debugging; the log line additionally needs the logger's debug level.
            if (theServiceDetails.isDebug()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(
                        "HTTP request for service '{}' from {}: {}",
                        theName,
                        request.getRemoteAddress(),
                        request);
                }
                request.setDebugging(true);
            }
            // The context is switched only for the handler call and restored to NO_REQUEST in the
            // finally block, so a throwing handler does not leave the connection marked as
            // mid-request.
            connectionHandler.setContext(HTTPConnectionContext.HandlerContext.HTTP_SERVICE_REQUEST);
            try {
                theServiceHandler.handleHTTPRequest(
                    new HTTPRequestImpl(request));
            } finally {
                connectionHandler.setContext(HTTPConnectionContext.HandlerContext.NO_REQUEST);
            }
        } catch (Exception t) {
            // Handler failures are logged and swallowed so that the request is still finished
            // below.
            LOG.warn(
                "WEBSERVER_SERVICES_HTTPSERVICE_UNABLE_TO_SERVICE_REQUEST",
                theName,
                t);
        }
        // Reached on both success and failure, so every request ends through the same FileService
        // path.
        return FileService.finishedProcessing(connectionHandler, request);
    }

    @Override
    public int getMaxInboundRequestSize() {
        return theMaxInboundRequestSize;
    }

    @Override
    public String toString() {
        return theName;
    }
}
