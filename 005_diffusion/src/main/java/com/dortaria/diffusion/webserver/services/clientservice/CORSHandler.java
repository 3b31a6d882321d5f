/*
 * Answers CORS preflight requests and passes every other method on by returning null, so later
 * handlers in the chain see it. A preflight must name POST as its requested method, carry an
 * origin that matches the configured regular expression, and list the headers it wants. Any failed
 * check closes the connection, and a non-POST method also gets the request's not-implemented
 * response. A passing preflight gets a text/plain reply allowing POST and OPTIONS, a merged
 * allowed-header list, a max age and the caller's own origin. When no usable origin pattern is
 * configured, the factory returns a fallback handler that closes every preflight.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A {@link HTTPHandler} which responds to requests for CORS.
 *
 */
@Immutable
final class CORSHandler implements HTTPHandler {

    private static final String CORS_REQUEST_METHOD = "access-control-request-method";
    private static final String CORS_REQUEST_HEADERS = "access-control-request-headers";
    private static final String CORS_RESPONSE_METHODS = "Access-Control-Allow-Methods";
    private static final String CORS_RESPONSE_HEADERS = "Access-Control-Allow-Headers";
    /**
     * Headers allowed on every preflight. mergeHeaders places the names a client requests after
     * these, so this fixed list always opens the Access-Control-Allow-Headers value.
     */
    private static final List<String> CORS_RESPONSE_HEADERS_VALUES = Arrays.asList(
            /**
             * Message type.
             */
            "m",
            "ty",
            "t",
            "ca",
            "u",
            "c",
            "d",
            /**
             * Username.
             */
            "username",
            /**
             * Password.
             */
            "password",
            "tt",
            "s",
            "a",
            /**
             * Protocol version identifier.
             */
            "v");
    private static final String CORS_RESPONSE_AGE = "Access-Control-Max-Age";

    private static final Logger LOG = I18nLogger.getLogger(CORSHandler.class);

    /**
     * Compiled once from the configured CORS origin. The whole Origin header of a preflight must
     * match it.
     */
    private final Pattern origin;
    /**
     * Text of the service configuration, used only as the prefix of log messages.
     */
    private final String description;

    /**
     * Builds the handler for one service configuration. A null origin setting, or one that is not
     * a valid regular expression, gives the fallback lambda instead of a CORSHandler. An invalid
     * expression is also logged as a warning, with its syntax error.
     */
    static HTTPHandler create(ClientServiceConfig configuration) {
        final String corsOrigin = configuration.getCORSOrigin();
        if (corsOrigin != null) {
            try {
                Pattern origin = Pattern.compile(corsOrigin);
                return new CORSHandler(configuration.toString(), origin);
            } catch (PatternSyntaxException ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                            "WEBSERVER_INVALID_REGEX_EXPRESSION_FOR_CORS_ORIGIN",
                            new Object[] { configuration, corsOrigin, ex.getLocalizedMessage() });
                }
            }
        }
        // Fallback handler. Non-OPTIONS requests still pass on with null, but every preflight is
        // logged and closed with no response written, so no cross-origin POST can be negotiated.
        return (connectionHandler, request, buffer) -> {
            if (request.getMethod() != HTTPMethod.OPTIONS) {
                return null;
            }
            LOG.warn("WEBSERVER_CORS_ORIGIN_NOT_DEFINED_OR_INVALID", configuration);
            return READ_CONTROL.close();
        };
    }

    private CORSHandler(String description, Pattern origin) {
        this.description = description;
        this.origin = origin;
    }

    @Override
    public ReadControl processRequest(
            HTTPConnectionHandler connectionHandler,
            InternalHTTPRequest request,
            ByteBuffer buffer) throws
    IOException {
        // Only preflights are handled here; null lets the chain offer the request to the next
        // handler.
        if (request.getMethod() != HTTPMethod.OPTIONS) {
            return null;
        }
        return processRequestInternal(request);
    }

    private ReadControl processRequestInternal(InternalHTTPRequest request) throws IOException {
        LOG.trace("{} : CORS Request", description);

        // A missing method header closes the connection without writing any response. A missing
        // origin or a missing request-headers field below is treated the same way.
        final String methodHeader = request.getHeader(CORS_REQUEST_METHOD);
        if (methodHeader == null) {
            LOG.warn("WEBSERVER_CONNECTION_MISSING_HEADER_FIELD",
                    description, CORS_REQUEST_METHOD);
            return READ_CONTROL.close();
        }
        // The comparison is exact and case sensitive, so "post" also gets the not-implemented
        // response.
        if (!"POST".equals(methodHeader)) {
            // CORS only allows POST (and OPTIONS) requests
            request.writeResponse(request.getNotImplementedResponse());
            return READ_CONTROL.close();
        }

        final String originHeader = request.getHeader("origin");
        if (originHeader == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                        "WEBSERVER_CONNECTION_REJECTED_NON_MATCHING_CORS_ORIGIN",
                        new Object[] { description, "(unset)", origin.pattern() });
            }
            return READ_CONTROL.close();
        }

        // matches() requires the entire header to fit the pattern, not just a substring of it. A
        // pattern with no wildcards therefore accepts only that one exact origin.
        if (!origin.matcher(originHeader).matches()) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                        "WEBSERVER_CONNECTION_REJECTED_NON_MATCHING_CORS_ORIGIN",
                        new Object[] { description, originHeader, origin.pattern() });
            }
            return READ_CONTROL.close();
        }

        String accessControlRequestHeader = request.getHeader(CORS_REQUEST_HEADERS);
        if (accessControlRequestHeader == null) {
            LOG.warn(
                    "WEBSERVER_CONNECTION_MISSING_HEADER_FIELD",
                    description,
                    CORS_REQUEST_HEADERS);
            return READ_CONTROL.close();
        }

        HTTPResponse httpResponse = new HTTPResponse();
        httpResponse.setMimeType("text/plain");
        httpResponse.setHeader(CORS_RESPONSE_METHODS, "POST, OPTIONS");

        // The value is split on commas only, and each piece is kept exactly as sent, spaces
        // included, before merging.
        String[] requestHeaders = accessControlRequestHeader.split(",");
        final List<String> listOfHeaders = mergeHeaders(requestHeaders);
        httpResponse.setHeader(CORS_RESPONSE_HEADERS, String.join(", ", listOfHeaders));

        //1728000 = 20 days
        httpResponse.setHeader(CORS_RESPONSE_AGE, "1728000");
        // The request's own origin is echoed back rather than the pattern, because a regular
        // expression is not a valid value for this header.
        httpResponse.setHeader("Access-Control-Allow-Origin", originHeader);
        // Keep-alive is always advertised, yet the connection is still closed below when the
        // request itself did not ask for keep-alive.
        httpResponse.setConnectionKeepAlive();

        request.writeResponse(httpResponse.generateResponseBuffer());
        return request.isKeepAlive() ? READ_CONTROL.complete() : READ_CONTROL.close();
    }

    /**
     * Returns the fixed names followed by each requested name not already present, compared
     * exactly. For example, "m,x-a,x-a" adds only "x-a", once, after "v". The list is presized for
     * every possible entry, so it never has to grow.
     */
    private static List<String> mergeHeaders(String[] requestHeaders) {
        final List<String> listOfHeaders = new ArrayList<>(CORS_RESPONSE_HEADERS_VALUES.size() + requestHeaders.length);
        listOfHeaders.addAll(CORS_RESPONSE_HEADERS_VALUES);
        for (String requestedHeader : requestHeaders) {
            if (!listOfHeaders.contains(requestedHeader)) {
                listOfHeaders.add(requestedHeader);
            }
        }
        return listOfHeaders;
    }
}
