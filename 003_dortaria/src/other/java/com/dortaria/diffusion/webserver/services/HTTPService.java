package com.dortaria.diffusion.webserver.services;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.webserver.HTTPServiceDetails;
import com.dortaria.diffusion.api.webserver.HTTPServiceHandler;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.io.nio.NIOTaskControl;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.webserver.services.fileservice.FileService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to represent an HTTP service to be provided by a web server.
 */
public final class HTTPService implements WebServerService {
    /**
     * The Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(HTTPService.class);

    /**
     * The HTTP service handler.
     */
    private final HTTPServiceHandler theServiceHandler;

    /**
     * The HTTP service details.
     */
    private HTTPServiceDetails theServiceDetails;

    /**
     * The Pattern this service requires the request URL to match.
     */
    private Pattern theURLPattern;

    /**
     * The name of this web server service.
     * <p>
     * The format of this name is [WebServerName]-[WebServerServiceName].
     * </p>
     */
    private String theName;

    /**
     * Maximum inbound request size to serve.
     */
    private final int theMaxInboundRequestSize;

    /**
     * Sole constructor.
     * 
     * @param config
     *            HTTPServiceConfig used to configure this HTTPService
     * @throws DiffusionException
     *             If an error occurs
     */
    public HTTPService(HTTPServiceConfig config) throws DiffusionException {
        // Get maximum inbound request size.
        String serviceName = config.getName();
        int maxInboundRequestSize = config.getMaximumInboundRequestSize();
        // Zero and negative values both fall back. For example, a configured 0 becomes the VM
        // maximum message size.
        if (maxInboundRequestSize < 1) {
            // A maximum inbound request size below one is translated to the
            // maximum message size.
            maxInboundRequestSize = DiffusionVM.INSTANCE.getMaximumMessageSize();
        }
        // Assigned before the try block, so the limit is set whether or not the handler can be
        // created.
        theMaxInboundRequestSize = maxInboundRequestSize;
        // Create HTTP service.
        String className = config.getClassName();
        try {
            // The class is loaded by name and built with its no-argument constructor. A class that
            // is not an HTTPServiceHandler fails the cast and is wrapped below.
            Class<?> serviceHandlerClass = Class.forName(className);
            theServiceHandler = (HTTPServiceHandler) serviceHandlerClass.newInstance();
            theServiceDetails = new HTTPServiceDetailsImpl(config);
            // An invalid regular expression throws here and is wrapped like any other failure.
            theURLPattern = Pattern.compile(config.getUrlPattern());
            // Define web server service name as [WebServerName]-[WebServerServiceName]
            theName = config.getWebServer().getName() + "-" + config.getName();
            // Initialize HTTP service.
            theServiceHandler.setServiceDetails(theServiceDetails);
        } catch (Throwable ex) {
            // Any Throwable, Errors included, becomes a DiffusionException. WebServer logs it and
            // skips this service.
            throw new DiffusionException(
                    "Unable to instantiate HTTP Service " + serviceName + " for class " + className, ex);
        }

        if (LOG.isInfoEnabled()) {
            LOG.info(I18nUtils.getText("WEBSERVER_SERVICES_STARTED_HTTP_SERVICE"), serviceName);
        }
    }

    @Override
    public final boolean urlPatternMatches(HTTPRequestImpl request) {
        // matches() needs the whole URL to match. For example, pattern "/a" does not match "/a/b".
        Matcher matcher = theURLPattern.matcher(request.getURL());
        return matcher.matches();
    }

    @Override
    public NIOTaskControl processRequest(HTTPConnectionHandler connectionHandler, HTTPRequestImpl request) {
        try {
            // Set Debug if required
            if (theServiceDetails.isDebug()) {
                // Set before the handler runs, so the handler sees the request in debug mode.
                request.setDebugging(true);
                // Emit trace level message in log if service is using 'debug' option
                if (LOG.isTraceEnabled()) {
                    LOG.trace("HTTP Request for service [{}]: {}", theName, request);
                }
            }

            // Pass the request to the service handler
            theServiceHandler.handleHTTPRequest(request);
        } catch (Throwable t) {
            // Do not propagate exception.
            if (LOG.isWarnEnabled()) {
                // Handler failures are logged, not rethrown, so the request is still finished
                // below.
                LOG.warn(I18nUtils.getText("WEBSERVER_SERVICES_HTTPSERVICE_UNABLE_TO_SERVICE_REQUEST"), theName, t);
            }
        }

        // Always reached, whether or not the handler threw.
        return FileService.finishedProcessing(connectionHandler, request);
    }

    @Override
    public int getMaxInboundRequestSize() {
        return theMaxInboundRequestSize;
    }

    @Override
    public String toString() {
        // For example, web server "ws" with service "svc" gives "ws-svc".
        return theName;
    }
}
