package com.dortaria.diffusion.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;
import com.dortaria.diffusion.rest.gateway.GatewayHTTPRequestValidator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.jcip.annotations.ThreadSafe;

/**
 * A REST service to implement the login for the Diffusion server. This is
 * invoked with a POST request. Only Basic Authentication with "user:password"
 * Base64 encoded into the header is supported; without that header an
 * anonymous login is attempted. When that has been successful, the REST
 * service returns an JSON object that contains the Session Token.
 *
 */
@ThreadSafe
public final class LoginService implements RestService {
    private final RestClientManager restClientManager;
    private final ObjectMapper objectMapper;

    /**
     * Constructor.
     *
     * @param restClientManager  RestClientManager
     * @param objectMapper       Jackson MAPPER
     */
    public LoginService(RestClientManager restClientManager, ObjectMapper objectMapper) {
        this.restClientManager = restClientManager;
        this.objectMapper = objectMapper;
    }

    @Override
    public CompletableFuture<RestResponse> fetch(HTTPRequest httpRequest) throws RequestValidationException {
        // validate the request
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.POST);

        return getRestClient(httpRequest).handle((restClient, ex) -> {
            // An authentication failure is returned as an error response. Validation failures,
            // by contrast, are thrown.
            if (ex != null) {
                if (ex.getCause() instanceof AuthenticationException) {
                    return new ErrorRestResponse(RestError.AUTHENTICATION_FAILED);
                }
                throw (CompletionException) ex;
            }
            try {
                return new RestResponse.ValidRestResponse(
                    objectMapper.writeValueAsString(
                        new SessionTokenResponse(restClient.getSessionToken().toString())));
            } catch (JsonProcessingException jex) {
                // Serialising the token object is not expected to fail, so a failure here is treated
                // as an internal error.
                throw new IllegalStateException(jex);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private CompletableFuture<RestClient> getRestClient(final HTTPRequest httpRequest) throws RequestValidationException {
        // The header map is read with the lower-case key "authorization".
        final String basicAuthHeader = (String) httpRequest.getHeaders().get("authorization");
        final String remoteAddress = httpRequest.getRemoteAddress();

        // On the anonymous path the request body is never read, so any session properties it
        // contains are ignored.
        if (basicAuthHeader == null) {
            // If there is no basic-auth header, create an anonymous rest client. The
            // RestClientManager should throw an authentication exception if the anonymous
            // login is not allowed to happen.
            return restClientManager.authenticate(null, null, remoteAddress, Collections.<String, String>emptyMap());
        }

        final byte[] content = httpRequest.getContent();
        final Map<String, String> userSessionProperties = new HashMap<>();

        // An absent or empty body means no user session properties. The body is parsed before the
        // header is decoded, so a bad body is reported ahead of a bad header.
        if (content != null && content.length != 0) {
            try {
                final LoginRequest loginRequest = objectMapper.readValue(content, LoginRequest.class);
                Map<String, String> properties = loginRequest.getSessionProperties();
                // A body without sessionProperties leaves the map empty.
                if (properties != null) {
                    userSessionProperties.putAll(properties);
                }
            } catch (IOException ex) {
                throw new RequestValidationException(RestError.INVALID_REQUEST_BODY);
            }
        }

        final Credentials credentials = decodeBasicAuthHeader(basicAuthHeader);

        return restClientManager.authenticate(
            credentials.userName,
            credentials.password,
            remoteAddress,
            userSessionProperties);
    }

    /**
     * The "Basic " prefix is case sensitive and needs exactly one space after it. Invalid Base64
     * is malformed too.
     */
    private Credentials decodeBasicAuthHeader(final String basicAuthHeader) throws RequestValidationException {
        if (!basicAuthHeader.startsWith("Basic ")) {
            throw new RequestValidationException(RestError.INVALID_BASIC_AUTH);
        }
        // The limit of 2 splits only at the first colon, so any later colons stay in the password.
        // For example, "alice:a:b" gives user "alice" and password "a:b", and ":pw" gives an empty
        // user name.
        final byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(basicAuthHeader.split(" ", -1)[1]);
        }
        catch (IllegalArgumentException ex) {
            throw new RequestValidationException(RestError.INVALID_BASIC_AUTH);
        }
        final String[] credentials = new String(decoded, StandardCharsets.UTF_8).split(":", 2);
        // Decoded credentials without a ':' separator are malformed
        if (credentials.length < 2) {
            throw new RequestValidationException(RestError.INVALID_BASIC_AUTH);
        }
        return new Credentials(credentials[0], credentials[1]);
    }

    private static final class Credentials {
        private final String userName;
        private final String password;

        Credentials(final String userName, final String password) {
            this.userName = userName;
            this.password = password;
        }
    }

    /**
     * Response containing the session token.
     */
    private static final class SessionTokenResponse {
        /**
         * The login response body is built from getToken.
         */
        private final String token;

        SessionTokenResponse(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Request data for adding new sessions
     */
    private static final class LoginRequest {
        /**
         * Only sessionProperties is taken from the login body.
         */
        private Map<String, String> sessionProperties;

        LoginRequest() {
            // JSON deserialisation constructor
        }

        public Map<String, String> getSessionProperties() {
            return sessionProperties;
        }
    }

}
