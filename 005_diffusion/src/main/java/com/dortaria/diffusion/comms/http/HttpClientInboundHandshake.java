/*
 * Writes the HTTP reply to a polling connection request. It writes a 200 status line and a cookie
 * header, then echoes the request's origin in a CORS header when the request has one.
 * Cache-control, content-type and Content-Length headers follow, and the body is written last. The
 * constructor passes the channel, the cookie-disabled flag from configuration, the write timeout
 * and the request size to the superclass. The stored request is read again only for its origin
 * header.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.server.AbstractInboundHandshake;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.utils.FastEncoder;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Builds an HTTP connect response based on the result of an inbound connection
 * request for non-streaming protocols (ie; polling).
 *
 */
@Immutable
public final class HttpClientInboundHandshake extends AbstractInboundHandshake {

    /**
     * Kept after construction only so that formatResponse can read the origin header.
     */
    private final InternalHTTPRequest request;

    /**
     * Constructor.
     */
    public HttpClientInboundHandshake(
            NetworkChannel channel,
            InternalHTTPRequest request,
            ClientServiceConfig configuration,
            long writeTimeout) {

        super(channel, configuration.isCookieDisabled(), writeTimeout,
                request.size());
        this.request = request;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void formatResponse(IBytesOutputStream out,
            ConnectionResponse response) {
        try {
            out.write(ServerHTTPConstants.HTTP_200_RESPONSE_CRLF_BYTES);

            setCookieHeader(response, out);

            // When the header is absent, no CORS origin line is written at all.
            String origin = request.getHeader("origin");

            if (origin != null) {
                out.write(ServerHTTPConstants.CORS_RESPONSE_ORIGIN_BYTES);
                // The origin is copied back as ASCII between the fixed header prefix and the CRLF
                // that ends the line.
                FastEncoder.asciiEncode(origin, out);
                out.write(HTTPConstants.CRLF);
            }

            out.write(HTTPConstants.CACHE_CONTROL_CRLF_BYTES);
            out.write(HTTPConstants.TEXT_PLAIN_CHARSET_CRLF_BYTES);
            out.write(HTTPConstants.CONTENT_LENGTH_BYTES);

            // The body is formatted into its own stream first because its byte length must be
            // known for the Content-Length value; a 42-byte body writes the digits 42 before the
            // blank line.
            IBytesOutputStream responseBytes = formatPlainResponse(response);

            FastEncoder.asciiEncode(
                    Integer.toString(responseBytes.length()),
                    out);

            // CRLFCRLF ends the Content-Length line and the header block together, so the body
            // bytes follow immediately.
            out.write(ServerHTTPConstants.CRLFCRLF);

            responseBytes.copyTo(out);

        } catch (IOException e) {
            // An IOException is turned into an unchecked AssertionError, so this method declares
            // no checked exception.
            throw new AssertionError(e);
        }
    }
}
